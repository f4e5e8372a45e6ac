/* Stand-in for LibVLC's MediaPlayer (libvlc-all 3.2.5), which needs LibVLC's native libraries: it decodes nothing
 * itself and hands the playing on to Android's own MediaPlayer, sending the events that LibVLC sends. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class MediaPlayer {
	public static class Event {
		public static final int Opening = 0x102, Buffering = 0x103, Playing = 0x104, Stopped = 0x106, EndReached = 0x109, EncounteredError = 0x10a, TimeChanged = 0x10b;

		public final int type;
		private final float buffering;

		Event(int type, float buffering) {
			this.type = type;
			this.buffering = buffering;
		}

		public float getBuffering() {
			return buffering;
		}
	}

	public interface EventListener {
		void onEvent(Event event);
	}

	public static class TrackDescription {
		public final int id;
		public final String name;

		TrackDescription(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	private class VLCVout implements IVLCVout {
		private Surface videoSurface;
		private SurfaceHolder videoHolder;
		private OnNewVideoLayoutListener layoutListener;

		@Override
		public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
			this.videoSurface = videoSurface;
			videoHolder = surfaceHolder;
		}

		@Override
		public void setSubtitlesSurface(Surface subtitlesSurface, SurfaceHolder surfaceHolder) {
			// the host player draws no subtitles on a surface of their own
		}

		@Override
		public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
			layoutListener = onNewVideoLayoutListener;
			player.setSurface(videoSurface);
		}

		@Override
		public void detachViews() {
			layoutListener = null;
			player.setSurface(null);
		}

		@Override
		public boolean areViewsAttached() {
			return layoutListener != null;
		}

		@Override
		public void setWindowSize(int width, int height) { // the host player scales the video to the surface's size
			if (videoHolder != null)
				videoHolder.setFixedSize(width, height);
		}

		/**
		 * Visible size is always the full size and the aspect ratio a fixed 1:1, whereas LibVLC
		 * reports the video's own visible area and sample aspect ratio.
		 */
		private void onVideoSize(int width, int height) {
			if (layoutListener != null)
				layoutListener.onNewVideoLayout(this, width, height, width, height, 1, 1);
		}
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private final VLCVout vout = new VLCVout();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeChanged = new Runnable() {
		@Override
		public void run() {
			// TimeChanged is sent every 250 ms while playing and carries no time, unlike LibVLC,
			// whose TimeChanged events hold the current time.
			if (player.isPlaying()) {
				send(Event.TimeChanged, 0);
				handler.postDelayed(this, 250);
			}
		}
	};
	private EventListener listener;
	private Media media;
	private boolean prepared = false;
	private int audioTrack = -1, spuTrack = -1;

	public MediaPlayer(LibVLC libVLC) {
		player.setOnPreparedListener(mp -> {
			String startTime = media.getOption("start-time");

			prepared = true;
			if (startTime != null)
				player.seekTo((int)(Double.parseDouble(startTime) * 1000));
			// A single Buffering event of 100 follows preparation, whereas LibVLC reports
			// buffering progress as it goes.
			send(Event.Buffering, 100);
			start();
		});
		player.setOnInfoListener((mp, what, extra) -> {
			if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
				vout.onVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
			return false;
		});
		player.setOnVideoSizeChangedListener((mp, width, height) -> vout.onVideoSize(width, height));
		player.setOnCompletionListener(mp -> send(Event.EndReached, 0));
		player.setOnErrorListener((mp, what, extra) -> {
			prepared = false;
			send(Event.EncounteredError, 0);
			return true;
		});
	}

	private void send(int type, float buffering) {
		if (listener != null)
			listener.onEvent(new Event(type, buffering));
	}

	private void start() {
		player.start();
		send(Event.Playing, 0);
		handler.post(timeChanged);
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public void setMedia(Media media) {
		this.media = media;
		prepared = false;
	}

	public void play() {
		if (prepared) {
			start();
		} else if (media != null) {
			send(Event.Opening, 0);
			player.reset();
			audioTrack = spuTrack = -1;
			try {
				player.setDataSource(media.uri.toString());
				player.prepareAsync();
			} catch (Exception e) { // a source that the host refuses
				send(Event.EncounteredError, 0);
			}
		}
	}

	public void pause() {
		// No Paused event is sent, though LibVLC sends one; the TimeChanged loop stops because
		// isPlaying turns false.
		player.pause();
	}

	public void stop() {
		handler.removeCallbacks(timeChanged);
		player.reset();
		prepared = false;
		send(Event.Stopped, 0);
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public boolean isSeekable() {
		return getLength() > 0;
	}

	public long getLength() {
		return prepared ? player.getDuration() : -1;
	}

	public void setTime(long time) {
		player.seekTo((int)time);
	}

	/** A "Disable" entry, then the host's tracks of that type, each with its index in the host's list. */
	private TrackDescription[] getTracks(int type) {
		ArrayList<TrackDescription> tracks = new ArrayList<TrackDescription>();
		android.media.MediaPlayer.TrackInfo[] info = prepared ? player.getTrackInfo() : new android.media.MediaPlayer.TrackInfo[0];

		tracks.add(new TrackDescription(-1, "Disable"));
		for (int i = 0; i < info.length; i++) {
			if (info[i].getTrackType() == type)
				tracks.add(new TrackDescription(i, info[i].getLanguage()));
		}
		return tracks.toArray(new TrackDescription[0]);
	}

	private boolean selectTrack(int type, int id) {
		for (TrackDescription track: getTracks(type)) {
			if (track.id == id && id != -1) {
				player.selectTrack(id);
				return true;
			}
		}
		return false;
	}

	public int getAudioTracksCount() {
		return getAudioTracks().length;
	}

	public TrackDescription[] getAudioTracks() {
		return getTracks(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
	}

	public boolean setAudioTrack(int id) {
		if (selectTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, id)) {
			audioTrack = id;
			return true;
		}
		return false;
	}

	public int getAudioTrack() {
		TrackDescription[] tracks = getAudioTracks();

		return audioTrack != -1 || tracks.length < 2 ? audioTrack : tracks[1].id;
	}

	public int getSpuTracksCount() {
		return getSpuTracks().length;
	}

	public TrackDescription[] getSpuTracks() {
		return getTracks(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
	}

	public boolean setSpuTrack(int id) {
		if (id == -1) {
			if (spuTrack != -1)
				player.deselectTrack(spuTrack);
		} else if (!selectTrack(android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, id)) {
			return false;
		}
		spuTrack = id;
		return true;
	}

	public int getSpuTrack() {
		return spuTrack;
	}

	public IVLCVout getVLCVout() {
		return vout;
	}

	public void release() {
		stop();
		player.release();
	}
}
