/* Stand-in for Vitamio's Vitamio: the stand-in MediaPlayer plays on Android's own, so there are no native
 * libraries to get ready. */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	/**
	 * Always true here; Vitamio's check reports whether its native libraries are ready.
	 */
	public static boolean isInitialized(Context context) {
		return true;
	}
}
