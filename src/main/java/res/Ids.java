package res;

import com.lorvelin.tv.R;

public final class Ids {
	public static final int videoContainer = R.id.videoContainer;
	public static final int videoSurface = R.id.videoSurface;
	public static final int subtitleSurface = R.id.subtitleSurface;
	public static final int webView = R.id.webView;
}
