/* Stand-in for Vitamio's MediaPlayer, a native player that a desktop JVM can't run: it decodes nothing itself and
 * hands the playing on to Android's own MediaPlayer, passing its events on. */
package io.vov.vitamio;

import android.content.Context;
import android.view.Surface;

import java.io.IOException;

public class MediaPlayer {
	public static final int VIDEOQUALITY_LOW = -16;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public static class TrackInfo {
		private final int trackType;

		TrackInfo(int trackType) {
			this.trackType = trackType;
		}

		public int getTrackType() {
			return trackType;
		}
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private OnInfoListener infoListener;
	private OnVideoSizeChangedListener videoSizeListener;

	/**
	 * preferHWDecoder is ignored and the host picks its own decoder, whereas Vitamio uses this
	 * flag to prefer hardware decoding.
	 */
	public MediaPlayer(Context context, boolean preferHWDecoder) {
		player.setOnInfoListener((mp, what, extra) -> { // the first frame tells the video size too
			if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && videoSizeListener != null)
				videoSizeListener.onVideoSizeChanged(this, mp.getVideoWidth(), mp.getVideoHeight());
			return infoListener != null && infoListener.onInfo(this, what, extra);
		});
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		player.setOnPreparedListener(mp -> listener.onPrepared(this));
	}

	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		videoSizeListener = listener;
		player.setOnVideoSizeChangedListener((mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		player.setOnCompletionListener(mp -> listener.onCompletion(this));
	}

	public void setOnErrorListener(OnErrorListener listener) {
		player.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	// the host player has no setting for deinterlacing, video quality or buffer size
	public void setDeinterlace(boolean deinterlace) {}

	public void setVideoQuality(int quality) {}

	public void setBufferSize(long bufferSize) {}

	public void setSurface(Surface surface) {
		player.setSurface(surface);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public long getDuration() {
		return player.getDuration();
	}

	public void seekTo(long msec) {
		// Narrows the long to int, so positions beyond Integer.MAX_VALUE ms wrap around; Vitamio
		// takes the long as it is.
		player.seekTo((int)msec);
	}

	public TrackInfo[] getTrackInfo() {
		android.media.MediaPlayer.TrackInfo[] info = player.getTrackInfo();
		TrackInfo[] tracks = new TrackInfo[info.length];

		for (int i = 0; i < info.length; i++)
			tracks[i] = new TrackInfo(info[i].getTrackType());
		return tracks;
	}

	public void selectTrack(int index) {
		player.selectTrack(index);
	}
}
