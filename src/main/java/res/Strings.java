package res;

import com.lorvelin.tv.R;

public final class Strings {
	public static final int playerTitle = R.string.playerTitle;
	public static final int loadError = R.string.loadError;
	public static final int retry = R.string.retry;
}
