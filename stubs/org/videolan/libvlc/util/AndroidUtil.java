/* Stand-in for LibVLC's util.AndroidUtil (libvlc-all 3.2.5). */
package org.videolan.libvlc.util;

import android.net.Uri;
import android.os.Build;

import java.io.File;

public class AndroidUtil {
	public static final boolean isLolliPopOrLater = Build.VERSION.SDK_INT >= 21;

	/** A URI as it is, a plain path as a file URI. */
	public static Uri LocationToUri(String location) {
		Uri uri = Uri.parse(location);

		// A path without a scheme becomes a file URI in this stub, unlike LibVLC, which throws
		// IllegalArgumentException.
		return uri.getScheme() != null ? uri : Uri.fromFile(new File(location));
	}
}
