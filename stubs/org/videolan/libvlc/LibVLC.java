/* Stand-in for LibVLC's LibVLC (libvlc-all 3.2.5), which loads native libraries that a desktop JVM lacks: it keeps
 * the options, and its MediaPlayer hands the playing on to Android's own MediaPlayer. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
	final ArrayList<String> options;

	/**
	 * The options have no effect here, whereas LibVLC hands them to its native engine.
	 */
	public LibVLC(Context context, ArrayList<String> options) {
		this.options = options;
	}

	public void release() {
		options.clear();
	}
}
