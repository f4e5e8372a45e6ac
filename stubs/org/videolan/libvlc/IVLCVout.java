/* Stand-in for LibVLC's IVLCVout (libvlc-all 3.2.5): the surfaces that the stand-in MediaPlayer draws on. */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
	interface OnNewVideoLayoutListener {
		void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
	}

	void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);
	void setSubtitlesSurface(Surface subtitlesSurface, SurfaceHolder surfaceHolder);
	void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);
	void detachViews();
	boolean areViewsAttached();
	void setWindowSize(int width, int height);
}
