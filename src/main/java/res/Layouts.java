package res;

import com.lorvelin.tv.R;

public final class Layouts {
	public static final int main = R.layout.main;
}
