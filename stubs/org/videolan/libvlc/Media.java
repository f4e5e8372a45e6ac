/* Stand-in for LibVLC's Media (libvlc-all 3.2.5): the location and the options that the stand-in MediaPlayer reads. */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;

public class Media {
	final Uri uri;
	final ArrayList<String> options = new ArrayList<String>();

	public Media(LibVLC libVLC, Uri uri) {
		this.uri = uri;
	}

	/**
	 * Options are only stored here, and the MediaPlayer stub reads only start-time, while LibVLC
	 * applies each option to playback.
	 */
	public void addOption(String option) {
		options.add(option);
	}

	/** The value of the option ":name=value", or null. */
	String getOption(String name) {
		for (String option: options) {
			if (option.startsWith(":" + name + "="))
				return option.substring(name.length() + 2);
		}
		return null;
	}

	public void release() {
		options.clear();
	}
}
