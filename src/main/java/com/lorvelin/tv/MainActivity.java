/*
 * Shows a full-screen web page in a WebView and lets its script control video playback and read
 * device facts through four objects bound as player, device, display and sandroid. Playback goes
 * through one PlayerBackend, which onCreate picks from a stored preference and builds on the
 * platform MediaPlayer, LibVLC or Vitamio. Surface callbacks hand it the video and subtitle
 * surfaces, and it reports its state back to the page by calling player.OnEvent with a numeric
 * code. Remote keys, screen on and off, network changes and lifecycle steps reach device.OnKey and
 * device.OnEvent the same way, through callScript, which always loads on the UI thread. Changing
 * the player saves the new name and restarts the process, so onCreate builds the new backend.
 */
package com.lorvelin.tv;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import io.vov.vitamio.Vitamio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.libvlc.util.HWDecoderUtil;

public class MainActivity extends AppCompatActivity {
	/**
	 * Kept as a field so inner classes and lambdas can pass the activity where a Context is
	 * needed, such as the dialog builders and the LibVLC and Vitamio constructors.
	 */
	private final Context context = this;
	private final PrefStore prefs = new PrefStore();
	/**
	 * The order matters: the picker dialog shows these as its choices and maps the clicked
	 * position back into this array, and onCreate switches on the same strings.
	 */
	private final String[] playerNames = new String[] {"Auto", "Native", "VLC", "VLC MediaCodec", "Vitamio"};

	/**
	 * onCreate turns any stored value outside playerNames into "Auto", so this always matches one
	 * entry of that array.
	 */
	private String playerName;
	private RelativeLayout videoContainer;
	private SurfaceView videoSurface, subtitleSurface;
	private WebView webView;
	/**
	 * The only backend for the life of the activity; the JavaScript interfaces, the surface
	 * callbacks and onDestroy all call it.
	 */
	private PlayerBackend backend;
	private BroadcastReceiver screenReceiver, networkReceiver;
	/**
	 * active is true between onResume and onPause and gates the screen broadcasts; connected holds
	 * the last network state sent, so each change is sent once; surfaceCallbacksAdded keeps
	 * onResume from adding the surface callbacks twice.
	 */
	private boolean active = false, connected = false, surfaceCallbacksAdded = false;
	/**
	 * Real display size in pixels taken in onCreate and reduced by the cutout insets in
	 * onAttachedToWindow; the user agent, GetResolution and the VLC window size all read it.
	 */
	private int screenWidth, screenHeight;

	/**
	 * finish alone would leave the process alive; System.exit ends it, so nothing after a call to
	 * this method runs.
	 */
	private void exitApp() {
		finish();
		System.exit(0);
	}

	/**
	 * The new instance is started first and the current process is then killed, so the new
	 * activity comes up in a fresh process and reads the player preference again in onCreate.
	 */
	private void restartActivity() {
		Intent intent = new Intent(this, this.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		exitApp();
	}

	/**
	 * Thin wrapper over the private "preferences" SharedPreferences file; this file only uses the
	 * "player" key.
	 */
	private class PrefStore {
		public  void putString(String key, String value) {
			SharedPreferences.Editor editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();

			// Passing null removes the key, so a later getString returns its default.
			if (value == null)
				editor.remove(key);
			else
				editor.putString(key, value);
			// commit writes synchronously, which matters here because the caller restarts and
			// kills the process right after storing.
			editor.commit();
		}

		public String getString(String key, String defValue) {
			return getSharedPreferences("preferences", MODE_PRIVATE).getString(key, defValue);
		}
	}

	private class OptionsMenu {
		private class PlayerPickerDialog {
			/**
			 * Picking the current player only closes the dialog. A different name is saved and the
			 * activity restarted, because onCreate fixes the backend once it is built.
			 */
			private void onPlayerSelected(DialogInterface dialog, int which) {
				dialog.cancel();
				if (!playerName.equals(playerNames[which])) {
					prefs.putString("player", playerNames[which]);
					restartActivity();
				}
			}

			/**
			 * The checked item is the position of playerName in playerNames; because playerName
			 * always matches an entry, this index is never -1. The constructor shows the dialog
			 * itself.
			 */
			public PlayerPickerDialog() {
				(new AlertDialog.Builder(context)).setTitle(getString(R.string.playerTitle)).setCancelable(true).setSingleChoiceItems(playerNames, Arrays.asList(playerNames).indexOf(playerName), (dialog, which) -> { onPlayerSelected(dialog, which); }).show();
			}
		}

		/**
		 * Building an OptionsMenu is all it takes to open the player picker; nothing keeps the
		 * object.
		 */
		public OptionsMenu() {
			new PlayerPickerDialog();
		}
	}

	/**
	 * Common contract for the three players: positions and durations are in milliseconds, track
	 * indexes count from 0 and -1 means no track. The defaults here describe a backend with no
	 * subtitles: no subtitle tracks, none selected, and setSubtitleTrack fails.
	 */
	private abstract class PlayerBackend {
		public abstract String getBackendName();
		public abstract int getAudioTrackCount();
		public int getSubtitleTrackCount() {
			return 0;
		}
		public abstract int getAudioTrack();
		public int getSubtitleTrack() {
			return -1;
		}
		public abstract long getDuration();
		public boolean isSubtitlesSupported() {
			return false;
		}
		/**
		 * onCreate calls this once, right after construction and before any surface or play call;
		 * the VLC backend builds its engine here.
		 */
		public void init() {}
		public abstract void setVideoSurface(SurfaceHolder holder, boolean attach);
		public void setSubtitleSurface(SurfaceHolder holder, boolean attach) {}
		public abstract void pause();
		public abstract void play(String path, int startPosition);
		public abstract void resume();
		public abstract void seek(int position);
		public abstract boolean setAudioTrack(int index);
		public boolean setSubtitleTrack(int index) {
			return false;
		}
		public abstract void stop();
		public abstract void release();
	}

	@SuppressWarnings("deprecation")
	private class NativePlayer extends PlayerBackend implements android.media.MediaPlayer.OnPreparedListener, android.media.MediaPlayer.OnInfoListener, android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener {
		private android.media.MediaPlayer player;
		private Surface surface;
		private String mediaPath;
		/**
		 * startPosition is where onPrepared seeks to; selectedTrack is the audio index last set by
		 * setAudioTrack, and stays -1 until then.
		 */
		private int startPosition = 0, selectedTrack = -1;
		/**
		 * prepareCalled limits prepareAsync to once per player even when the surface is recreated;
		 * retrying marks the single retry that play allows after an exception.
		 */
		private boolean prepareCalled = false, retrying = false;

		private void attachListeners() {
			if (player != null) {
				player.setOnPreparedListener(this);
				player.setOnInfoListener(this);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
			}
		}

		/**
		 * Any earlier player is released first, so each play starts from a clean state with all
		 * listeners attached.
		 */
		private void createPlayer() {
			releasePlayer();
			player = new android.media.MediaPlayer();
			attachListeners();
		}

		/**
		 * This also clears the saved path, start position and track choice, so retryPlay does
		 * nothing after a stop.
		 */
		private void releasePlayer() {
			if (player != null) {
				player.stop();
				player.reset();
				player.release();
				player = null;
			}
			resetState();
		}

		/**
		 * Both a player and a surface are needed. A recreated surface is handed to the running
		 * player, but prepareAsync runs only on the first call for each player.
		 */
		private void startPlayback() {
			if (player != null && surface != null) {
				player.setSurface(surface);
				if (!prepareCalled) {
					prepareCalled = true;
					player.prepareAsync();
				}
			}
		}

		private void resetState() {
			mediaPath = null;
			startPosition = 0;
			selectedTrack = -1;
			prepareCalled = false;
		}

		/**
		 * Plays the last path again from its saved start position; play uses it after an exception
		 * and onError uses it when the media server dies.
		 */
		private void retryPlay() {
			if (mediaPath != null) {
				play(mediaPath, startPosition);
			}
		}

		@Override
		public int getAudioTrackCount() {
			if (player != null) {
				int result = 0;
				android.media.MediaPlayer.TrackInfo[] info = player.getTrackInfo();

				if (info != null) {
					for (android.media.MediaPlayer.TrackInfo track: info) {
						// Only audio-type tracks are counted; for example, tracks of type video,
						// audio, text, audio give 2.
						if (track.getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
							result++;
					}
				}
				return result;
			}
			return 0;
		}

		@Override
		public int getAudioTrack() {
			// With audio present and no explicit choice this reports 0, the first audio track;
			// with no audio it reports -1.
			return getAudioTrackCount() > 0 ? (selectedTrack != -1 ? selectedTrack : 0) : -1;
		}

		@Override
		public long getDuration() {
			return player != null ? player.getDuration() : 0;
		}

		@Override
		public String getBackendName() {
			return "Native";
		}

		@Override
		public void release() {
			releasePlayer();
		}

		@Override
		public void setVideoSurface(SurfaceHolder holder, boolean attach) {
			if (attach) {
				surface = holder.getSurface();
				startPlayback();
			} else {
				surface = null;
			}
		}

		@Override
		public void pause() {
			if (player != null && player.isPlaying()) {
				player.pause();
			}
		}

		@Override
		public void play(String path, int startPosition) {
			// An empty path only releases the player. mediaPath is assigned before setDataSource
			// runs, so a retry still has the path when that call throws.
			if (!path.isEmpty()) {
				createPlayer();
				// A zero or negative position leaves startPosition at the 0 that createPlayer set.
				if (startPosition > 0) {
					this.startPosition = startPosition;
				}
				try {
					player.setDataSource(mediaPath = path);
					startPlayback();
				} catch (Exception e) { // restart playing once on ANY error, then report it
					// On the first failure retrying is set and play runs again with the same path;
					// if that nested call also fails, it sees the flag, releases the player and
					// sends 6. Both levels then clear the flag, so the next play gets its own
					// retry.
					if (retrying) {
						releasePlayer();
						callScript("player.OnEvent", String.valueOf(6));
					} else {
						retrying = true;
						retryPlay();
					}
					retrying = false;
				}
			} else {
				releasePlayer();
			}
		}

		@Override
		public void resume() {
			if (player != null && !player.isPlaying()) {
				player.start();
			}
		}

		@Override
		public void seek(int position) {
			if (player != null) {
				player.seekTo(position);
			}
		}

		@Override
		public boolean setAudioTrack(int index) {
			// The index counts audio tracks only and is mapped to a position in the full track
			// list; for example, with tracks video, audio, text, audio, index 1 stops at i = 3 and
			// selects track 3. A negative or too large index returns false.
			if (player != null && index >= 0) {
				android.media.MediaPlayer.TrackInfo[] info = player.getTrackInfo();

				if (info != null) {
					for (int i = 0, j = 0; i < info.length; i++) {
						if (info[i].getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
							if (index == j) {
								player.selectTrack(i);
								selectedTrack = index;
								return true;
							}
							j++;
						}
					}
				}
			}
			return false;
		}

		@Override
		public void stop() {
			releasePlayer();
		}

		@Override
		public void onCompletion(android.media.MediaPlayer player) {
			callScript("player.OnEvent", String.valueOf(5));
		}

		@Override
		public boolean onError(android.media.MediaPlayer player, int what, int extra) { // retry when the server died, report the other fatal errors
			// Returning true marks every error as handled, so the platform does not follow it with
			// onCompletion; codes not listed here are dropped without a report.
			switch (what) {
			case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED: retryPlay(); break;
			case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			case android.media.MediaPlayer.MEDIA_ERROR_IO:
			case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
			case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				callScript("player.OnEvent", String.valueOf(6));
			}
			return true;
		}

		@Override
		public boolean onInfo(android.media.MediaPlayer player, int what, int extra) {
			// Buffering start, buffering end and the first rendered video frame map to 2, 4 and 3;
			// other info codes return false as not handled.
			switch (what) {
			case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START: callScript("player.OnEvent", String.valueOf(2)); break;
			case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END: callScript("player.OnEvent", String.valueOf(4)); break;
			case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: callScript("player.OnEvent", String.valueOf(3)); break;
			default:
				return false;
			}
			return true;
		}

		@Override
		public void onPrepared(android.media.MediaPlayer player) {
			// Sends 1, then seeks to the saved position if there is one, and only then starts
			// playback.
			callScript("player.OnEvent", String.valueOf(1));
			if (startPosition > 0) {
				player.seekTo(startPosition);
			}
			player.start();
		}
	}

	/**
	 * Follows the same flow as NativePlayer on the Vitamio MediaPlayer, with one addition: the
	 * first video size change counts as the first frame, and buffering starts are reported only
	 * before it.
	 */
	private class VitamioPlayer extends PlayerBackend implements io.vov.vitamio.MediaPlayer.OnPreparedListener, io.vov.vitamio.MediaPlayer.OnInfoListener, io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener, io.vov.vitamio.MediaPlayer.OnCompletionListener, io.vov.vitamio.MediaPlayer.OnErrorListener {
		private io.vov.vitamio.MediaPlayer vitamioPlayer;
		private String mediaPath;
		private Surface surface;
		private int startPosition = 0, selectedTrack = -1;
		/**
		 * videoSizeKnown turns true on the first size change of each play and goes back to false
		 * in resetState.
		 */
		private boolean videoSizeKnown = false, prepareCalled = false, retrying = false;

		private void attachListeners() {
			if (vitamioPlayer != null) {
				vitamioPlayer.setOnPreparedListener(this);
				vitamioPlayer.setOnInfoListener(this);
				vitamioPlayer.setOnCompletionListener(this);
				vitamioPlayer.setOnErrorListener(this);
				vitamioPlayer.setOnVideoSizeChangedListener(this);
			}
		}

		private void createPlayer() {
			releasePlayer();
			vitamioPlayer = new io.vov.vitamio.MediaPlayer(context, false);
			attachListeners();
		}

		private void releasePlayer() {
			if (vitamioPlayer != null) {
				vitamioPlayer.stop();
				vitamioPlayer.reset();
				vitamioPlayer.release();
				vitamioPlayer = null;
			}
			resetState();
		}

		private void startPlayback() {
			if (vitamioPlayer != null && surface != null) {
				vitamioPlayer.setSurface(surface);
				if (!prepareCalled) {
					prepareCalled = true;
					vitamioPlayer.prepareAsync();
				}
			}
		}

		private void resetState() {
			mediaPath = null;
			startPosition = 0;
			videoSizeKnown = false;
			selectedTrack = -1;
			prepareCalled = false;
		}

		private void retryPlay() {
			if (mediaPath != null) {
				play(mediaPath, startPosition);
			}
		}

		@Override
		public int getAudioTrackCount() {
			if (vitamioPlayer != null) {
				int result = 0;
				io.vov.vitamio.MediaPlayer.TrackInfo[] info = vitamioPlayer.getTrackInfo();

				if (info != null) {
					for (io.vov.vitamio.MediaPlayer.TrackInfo track: info) {
						if (track.getTrackType() == 2) // audio
							result++;
					}
				}
				return result;
			}
			return 0;
		}

		@Override
		public int getAudioTrack() {
			return getAudioTrackCount() > 0 ? (selectedTrack != -1 ? selectedTrack : 0) : -1;
		}

		@Override
		public long getDuration() {
			return vitamioPlayer != null ? vitamioPlayer.getDuration() : 0;
		}

		@Override
		public String getBackendName() {
			return "Vitamio";
		}

		@Override
		public void init() {
			// Passes the activity to Vitamio.isInitialized; the result is not used.
			Vitamio.isInitialized(context);
		}

		@Override
		public void release() {
			stop();
		}

		@Override
		public void setVideoSurface(SurfaceHolder holder, boolean attach) {
			if (attach) {
				surface = holder.getSurface();
				startPlayback();
			} else {
				surface = null;
			}
		}

		@Override
		public void pause() {
			if (vitamioPlayer != null && vitamioPlayer.isPlaying()) {
				vitamioPlayer.pause();
			}
		}

		@Override
		public void play(String path, int startPosition) {
			if (!path.isEmpty()) {
				createPlayer();
				if (startPosition > 0) {
					this.startPosition = startPosition;
				}
				try {
					vitamioPlayer.setDataSource(mediaPath = path);
					// These settings come after the data source and before prepareAsync, which
					// startPlayback issues once a surface exists.
					vitamioPlayer.setDeinterlace(true);
					vitamioPlayer.setVideoQuality(io.vov.vitamio.MediaPlayer.VIDEOQUALITY_LOW);
					vitamioPlayer.setBufferSize(0);
					startPlayback();
				} catch (Exception e) { // restart playing once on ANY error, then report it
					if (retrying) {
						releasePlayer();
						callScript("player.OnEvent", String.valueOf(6));
					} else {
						retrying = true;
						retryPlay();
					}
					retrying = false;
				}
			} else {
				releasePlayer();
			}
		}

		@Override
		public void resume() {
			if (vitamioPlayer != null && !vitamioPlayer.isPlaying()) {
				vitamioPlayer.start();
			}
		}

		@Override
		public void seek(int position) {
			if (vitamioPlayer != null) {
				vitamioPlayer.seekTo(position);
			}
		}

		@Override
		public boolean setAudioTrack(int index) {
			if (vitamioPlayer != null && index >= 0) {
				io.vov.vitamio.MediaPlayer.TrackInfo[] info = vitamioPlayer.getTrackInfo();

				if (info != null) {
					for (int i = 0, j = 0; i < info.length; i++) {
						if (info[i].getTrackType() == 2) { // audio
							if (index == j) {
								vitamioPlayer.selectTrack(i);
								selectedTrack = index;
								return true;
							}
							j++;
						}
					}
				}
			}
			return false;
		}

		@Override
		public void stop() {
			releasePlayer();
		}

		@Override
		public void onCompletion(io.vov.vitamio.MediaPlayer player) {
			callScript("player.OnEvent", String.valueOf(5));
		}

		@Override
		public boolean onError(io.vov.vitamio.MediaPlayer player, int what, int extra) { // report fatal errors
			// Only the listed codes reach the page, as 6; true is returned for every code, so the
			// others are dropped without a report.
			switch (what) {
			case -1010:
			case -1007:
			case -110:
			case -5:
			case 200:
				callScript("player.OnEvent", String.valueOf(6));
			}
			return true;
		}

		@Override
		public boolean onInfo(io.vov.vitamio.MediaPlayer player, int what, int extra) {
			switch (what) {
			case 701: // buffering start
				// After the first frame, buffering starts are not sent, yet 702 still sends 4
				// every time.
				if (!videoSizeKnown) {
					callScript("player.OnEvent", String.valueOf(2));
				}
				break;
			case 702: callScript("player.OnEvent", String.valueOf(4)); break; // buffering end
			default:
				return false;
			}
			return true;
		}

		@Override
		public void onPrepared(io.vov.vitamio.MediaPlayer player) {
			callScript("player.OnEvent", String.valueOf(1));
			if (startPosition > 0) {
				player.seekTo(startPosition);
			}
			player.start();
		}

		@Override
		public void onVideoSizeChanged(io.vov.vitamio.MediaPlayer player, int width, int height) {
			// Sends 3 once per play; later size changes are ignored until resetState clears the
			// flag.
			if (!videoSizeKnown) {
				callScript("player.OnEvent", String.valueOf(3));
				videoSizeKnown = true;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private class VlcPlayer extends PlayerBackend implements org.videolan.libvlc.MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {
			private LibVLC libVlc;
			private org.videolan.libvlc.MediaPlayer vlcPlayer;
			private IVLCVout vout;
			private Media media;
			private SurfaceHolder videoHolder, subtitleHolder;
			/**
			 * started records whether 3 was sent for the current playback; useMediaCodec selects
			 * the hardware decoders in the codec option and shows in the backend name.
			 */
			private boolean started = false, useMediaCodec = false;

			/**
			 * Runs whenever either surface is created. The views are detached first so they can be
			 * attached again with whichever holders are known now; for example, if the video
			 * surface came first, a later subtitle surface reattaches both. Exceptions from
			 * attachViews are swallowed, so a failed attach is not reported.
			 */
			private void attachVideoViews() {
				if (vout != null) {
					if (vout.areViewsAttached()) {
						vout.detachViews();
					}
					if (videoHolder != null) {
						vout.setVideoSurface(videoHolder.getSurface(), videoHolder);
					}
					if (subtitleHolder != null) {
						vout.setSubtitlesSurface(subtitleHolder.getSurface(), subtitleHolder);
					}
					try {
						vout.attachViews(this);
					} catch (Exception e) { // ignored
					}
				}
			}

			/**
			 * null means the device decides: hardware decoding is on when HWDecoderUtil reports
			 * ALL or MEDIACODEC. true or false forces the choice.
			 */
			public VlcPlayer(Boolean useMediaCodec) {
				boolean enableHW = false;

				if (useMediaCodec == null) {
					HWDecoderUtil.Decoder decoder = HWDecoderUtil.getDecoderFromDevice();

					enableHW = (decoder == HWDecoderUtil.Decoder.ALL || decoder == HWDecoderUtil.Decoder.MEDIACODEC);
				} else {
					enableHW = useMediaCodec;
				}
				this.useMediaCodec = enableHW;
			}

			@Override
			public int getAudioTrackCount() {
				if (vlcPlayer != null && media != null) {
					// the first track entry is not counted
					int audioTrackCount = vlcPlayer.getAudioTracksCount() - 1;

					// A list of 3 entries gives 2 tracks; 0 or 1 entries are clamped to 0.
					return audioTrackCount > 0 ? audioTrackCount : 0;
				}
				return 0;
			}

			@Override
			public int getSubtitleTrackCount() {
				if (vlcPlayer != null && media != null) {
					int spuTrackCount = vlcPlayer.getSpuTracksCount() - 1;

					return spuTrackCount > 0 ? spuTrackCount : 0;
				}
				return 0;
			}

			/**
			 * Turns a LibVLC track id into this class's 0-based index by searching from the second
			 * entry and subtracting one; for example, ids [x, 1, 3] with id 3 give 1. An id that
			 * is only in the first entry, or not present at all, gives -1.
			 */
			private int trackIndex(org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks, int id) {
				if (tracks != null) {
					for (int i = 1; i < tracks.length; i++) { // the first track entry is not counted
						if (tracks[i].id == id) {
							return i - 1;
						}
					}
				}
				return -1;
			}

			@Override
			public int getAudioTrack() {
				return trackIndex(vlcPlayer.getAudioTracks(), vlcPlayer.getAudioTrack());
			}

			@Override
			public long getDuration() {
				// Media that cannot seek report 0 even when a length exists.
				return vlcPlayer != null && media != null && vlcPlayer.isSeekable() ? vlcPlayer.getLength() : 0;
			}

			@Override
			public String getBackendName() {
				return "VLC" + (useMediaCodec ? " MediaCodec" : "");
			}

			@Override
			public int getSubtitleTrack() {
				return trackIndex(vlcPlayer.getSpuTracks(), vlcPlayer.getSpuTrack());
			}

			@Override
			public boolean isSubtitlesSupported() {
				return true;
			}

			@Override
			public void init() {
				// These options apply to the whole LibVLC instance. The event listener is set once
				// here and so covers every later Media, and vout has to come from this player
				// because the surfaces are attached to it.
				ArrayList<String> options = new ArrayList<String>();

				options.add("--http-reconnect");
				options.add("--vout=android_display");
				options.add("--deinterlace-mode=blend");
				options.add("--swscale-mode=0");
				libVlc = new LibVLC(context, options);
				vlcPlayer = new org.videolan.libvlc.MediaPlayer(libVlc);
				vlcPlayer.setEventListener(this);
				vout = vlcPlayer.getVLCVout();
			}

			@Override
			public void release() {
				// Teardown runs from the inside out: stop frees the media, the views are detached,
				// then the player is released and finally the LibVLC instance it was built from.
				// Nulling each field makes a second release do nothing.
				if (libVlc != null)
				{
					if (vlcPlayer != null)
					{
						stop();
						if (vout != null) {
							vout.detachViews();
							vout = null;
						}
						vlcPlayer.release();
						vlcPlayer = null;
					}
					libVlc.release();
					libVlc = null;
				}
			}

			@Override
			public void setSubtitleSurface(SurfaceHolder holder, boolean attach) {
				// The holder is kept so that the next attach of either surface reattaches both. On
				// destroy the holder is only forgotten; the views are not detached here.
				if (attach) {
					subtitleHolder = holder;
					attachVideoViews();
				} else {
					subtitleHolder = null;
				}
			}

			@Override
			public void setVideoSurface(SurfaceHolder holder, boolean attach) {
				// Same as the subtitle case: keep the holder and reattach, or forget it on
				// destroy.
				if (attach) {
					videoHolder = holder;
					attachVideoViews();
				} else {
					videoHolder = null;
				}
			}

			@Override
			public void pause() {
				if (vlcPlayer != null && vlcPlayer.isPlaying()) {
					// Media with a known length is paused. When the length is 0 or less the player
					// is stopped instead; the Media stays, so resume plays it again from the
					// start.
					if (vlcPlayer.getLength() > 0) {
						vlcPlayer.pause();
					} else {
						vlcPlayer.stop();
					}
				}
			}

			@Override
			public void play(String fileName, int startPosition) {
				// stop frees any earlier Media first, so only one Media is alive at a time. An
				// empty name or a missing player leaves playback stopped.
				stop();
				if (!fileName.isEmpty() && vlcPlayer != null) {
					media = new Media(libVlc, AndroidUtil.LocationToUri(fileName));
					media.addOption(":network-caching=1500");
					// With hardware decoding on, this gives ":codec=mediacodec_ndk,all" from
					// Lollipop on or ":codec=mediacodec_jni,all" before it; with it off,
					// ":codec=all".
					media.addOption(":codec=" + (useMediaCodec ? ((AndroidUtil.isLolliPopOrLater ? "mediacodec_ndk" : "mediacodec_jni") + ",") : "") + "all");
					media.addOption(":video-paused");
					media.addOption(":clock-jitter=0");
					media.addOption(":clock-synchro=0");
					if (startPosition > 0) {
						// start-time takes whole seconds, so the millisecond position is divided
						// by 1000 and truncated: 90500 becomes 90.
						media.addOption(":start-time=" + (startPosition / 1000));
					}
					vlcPlayer.setMedia(media);
					vlcPlayer.play();
				}
			}

			@Override
			public void resume() {
				if (vlcPlayer != null && media != null) {
					if (!vlcPlayer.isPlaying()) {
						vlcPlayer.play();
					}
				}
			}

			@Override
			public void seek(int position) {
				// Seeking works only on seekable media; the position goes to setTime in
				// milliseconds.
				if (vlcPlayer != null && media != null && vlcPlayer.isSeekable()) {
					vlcPlayer.setTime(position);
				}
			}

			@Override
			public boolean setAudioTrack(int index) {
				if (vlcPlayer != null && media != null && index >= 0) {
					org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks = vlcPlayer.getAudioTracks();

					if (tracks != null) {
						// Index 0 maps to list position 1. An entry with id -1 is refused, and an
						// index past the end of the list returns false.
						int position = index + 1, i = 0; // the first track entry is skipped

						for (org.videolan.libvlc.MediaPlayer.TrackDescription track: tracks) {
							if (i > 0 && i == position && track.id != -1) {
								return vlcPlayer.setAudioTrack(track.id);
							}
							i++;
						}
					}
				}
				return false;
			}

			@Override
			public boolean setSubtitleTrack(int index) {
				// Unlike audio, -1 is allowed here and selects list position 0, the entry that the
				// counts and trackIndex skip; index 0 selects position 1.
				if (vlcPlayer != null && media != null && index >= -1) {
					org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks = vlcPlayer.getSpuTracks();

					if (tracks != null) {
						int position = index + 1, i = 0; // index -1 selects the first track entry

						for (org.videolan.libvlc.MediaPlayer.TrackDescription track: tracks) {
							if (i == position) {
								return vlcPlayer.setSpuTrack(track.id);
							}
							i++;
						}
					}
				}
				return false;
			}

			@Override
			public void stop() {
				// The player itself stays usable. Only the Media is freed, and with media null the
				// count, duration, seek, resume and set-track calls return early until the next
				// play.
				if (vlcPlayer != null) {
					vlcPlayer.stop();
					if (media != null) {
						media.release();
						media = null;
					}
				}
			}

			@Override
			public void onEvent(org.videolan.libvlc.MediaPlayer.Event event) {
				// Opening and every Buffering event send 2 with the buffering percentage rounded
				// (42.6 becomes 43) and clear started. So after rebuffering, the next TimeChanged
				// while playing sends 3 again.
				switch (event.type) {
				case org.videolan.libvlc.MediaPlayer.Event.Opening:
				case org.videolan.libvlc.MediaPlayer.Event.Buffering:
					started = false;
					callScript("player.OnEvent", String.valueOf(2), String.valueOf(Math.round(event.getBuffering())));
					break;
				case org.videolan.libvlc.MediaPlayer.Event.Stopped:
					started = false;
					break;
				// Errors send 6; the end of the media sends 5.
				case org.videolan.libvlc.MediaPlayer.Event.EncounteredError: callScript("player.OnEvent", String.valueOf(6)); break;
				case org.videolan.libvlc.MediaPlayer.Event.TimeChanged:
					if (!started) {
						if (vlcPlayer.isPlaying()) {
							started = true; // report the start only once
							callScript("player.OnEvent", String.valueOf(3));
						}
					}
					break;
				case org.videolan.libvlc.MediaPlayer.Event.EndReached: callScript("player.OnEvent", String.valueOf(5)); break;
				}
			}

			@Override
			public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
				// The output window is always set to the cutout-adjusted screen size, whatever
				// layout values the library passes in.
				vlcVout.setWindowSize(screenWidth, screenHeight);
			}
		}

	public class SandroidInterface {
		@JavascriptInterface
		public boolean HasFeature(String name)
		{
			return getPackageManager().hasSystemFeature(name);
		}

		@JavascriptInterface
		public boolean IsTV()
		{
			// A device counts as a TV when it reports either the television or the leanback
			// feature.
			return HasFeature(PackageManager.FEATURE_TELEVISION) || HasFeature(PackageManager.FEATURE_LEANBACK);
		}

		@JavascriptInterface
		public void OpenUri(String uri)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

			// The view intent starts only when some activity can handle it, so an address no app
			// can open is ignored instead of throwing.
			if (intent.resolveActivity(getPackageManager()) != null)
				startActivity(intent);
		}

		@JavascriptInterface
		public void ShowMenu()
		{
			// Opens the same player picker as the options menu key.
			new OptionsMenu();
		}

		@JavascriptInterface
		public String GetVersion()
		{
			return "1.0.3";
		}

		@JavascriptInterface
		public void Exit()
		{
			exitApp();
		}
	}

	/**
	 * Bound as "device"; each getter returns a Build field unchanged.
	 */
	public class DeviceInterface {
		@JavascriptInterface
		public String GetBrand()
		{
			return Build.BRAND;
		}

		@JavascriptInterface
		public String GetModel()
		{
			return Build.MODEL;
		}

		@JavascriptInterface
		public String GetId()
		{
			return Build.ID;
		}

		@JavascriptInterface
		public String GetHardware()
		{
			return Build.HARDWARE;
		}

		@JavascriptInterface
		public String GetProduct()
		{
			return Build.PRODUCT;
		}

		@JavascriptInterface
		public String GetManufacturer()
		{
			return Build.MANUFACTURER;
		}

		@JavascriptInterface
		public String GetBuild()
		{
			return Build.DISPLAY;
		}

		@JavascriptInterface
		public String GetFingerprint()
		{
			return Build.FINGERPRINT;
		}

		@JavascriptInterface
		public String GetSerial()
		{ // fall back to the Android id when the serial looks like a placeholder
			String serial = Build.SERIAL;

			// For example, "0123456789ABCDEF" is replaced because its lower-case form contains
			// "abcdef"; a serial ending in six zeros is replaced as well.
			return serial.isEmpty() || serial.equalsIgnoreCase("unknown") || serial.equalsIgnoreCase("na") || serial.equalsIgnoreCase("null") || serial.toLowerCase().contains("abcdef") || serial.contains("123456789") || serial.endsWith("000000") ? Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) : serial;
		}
	}

	public class DisplayInterface {
		@JavascriptInterface
		public String GetResolution()
		{
			// Answers in "width|height" form, for example "1920|1080" on a full HD screen with no
			// cutout.
			return screenWidth + "|" + screenHeight;
		}
	}

	/**
	 * Bound as "player". Calls that touch views or start playback are wrapped in a FutureTask,
	 * posted with runOnUiThread and awaited with get. The script's call therefore returns only
	 * after the UI thread has done the work, and any exception there comes back as an
	 * ExecutionException.
	 */
	public class PlayerInterface {
		private final VideoArea videoArea = new VideoArea();

		private final class VideoArea {
			/**
			 * The first bounds are read from the container when PlayerInterface is built. onCreate
			 * does that after videoContainer has been found; building it earlier would hit a null
			 * container. After that the bounds change only through Resize.
			 */
			int left = videoContainer.getLeft(), top = videoContainer.getTop(), width = videoContainer.getWidth(), height = videoContainer.getHeight();

			public int getHeight() {
				return height;
			}

			public int getLeft() {
				return left;
			}

			public int getTop() {
				return top;
			}

			public int getWidth() {
				return width;
			}

			/**
			 * Negative values are rejected and leave all four fields unchanged; zero is accepted.
			 */
			public boolean setBounds(int left, int top, int width, int height) {
				if (left >= 0 && top >= 0 && width >= 0 && height >= 0) {
					this.left = left;
					this.top = top;
					this.width = width;
					this.height = height;
					return true;
				}
				return false;
			}
		}

		private Void hideVideo() {
			videoContainer.setVisibility(View.INVISIBLE);
			return null;
		}

		/**
		 * Fractions round up: left 10.2 and width 639.5 give a margin of 11 and a width of 640.
		 * The container is moved only when the bounds are accepted; otherwise the method returns
		 * false.
		 */
		private Boolean resizeVideo(float left, float top, float width, float height) {
			if (videoArea.setBounds((int)Math.ceil(left), (int)Math.ceil(top), (int)Math.ceil(width), (int)Math.ceil(height))) {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)Math.ceil(width), (int)Math.ceil(height));

				params.leftMargin = (int)Math.ceil(left);
				params.topMargin = (int)Math.ceil(top);
				videoContainer.setLayoutParams(params);
				return true;
			}
			return false;
		}

		private Boolean layoutVideoArea(float width, float height) {
			// Example: a container of 1920x1080 and an area of 1280x720 give margins of 320 and
			// 180. Both surfaces share one params object, so the subtitles lie exactly over the
			// video.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)Math.ceil(width), (int)Math.ceil(height));

			// center the surfaces in the container
			params.leftMargin = (int)Math.ceil((videoContainer.getWidth() - width) / 2);
			params.topMargin = (int)Math.ceil((videoContainer.getHeight() - height) / 2);
			videoSurface.setLayoutParams(params);
			subtitleSurface.setLayoutParams(params);
			return true;
		}

		private Void showVideo() {
			videoContainer.setVisibility(View.VISIBLE);
			return null;
		}

		@JavascriptInterface
		public void Play(String source) throws InterruptedException, ExecutionException {
			Play(source, 0);
		}

		@JavascriptInterface
		public void Play(String source, int startPosition) throws InterruptedException, ExecutionException {
			// backend.play runs on the UI thread, where the surface callbacks also run, so play
			// and setVideoSurface never interleave.
			FutureTask<Void> task = new FutureTask<>(() -> { backend.play(source, startPosition); return null; });

			runOnUiThread(task);
			task.get(); // wait for the UI thread, which sets the surfaces
		}

		@JavascriptInterface
		public void Pause() {
			// Pause, Continue, Stop, Seek and the getters below call the backend directly on the
			// calling thread, without the UI-thread hop that Play uses.
			backend.pause();
		}

		@JavascriptInterface
		public void Continue() {
			backend.resume();
		}

		@JavascriptInterface
		public void Stop() {
			backend.stop();
		}

		@JavascriptInterface
		public void Seek(int position) {
			backend.seek(position);
		}

		@JavascriptInterface
		public int GetAudioTrack() {
			return backend.getAudioTrack();
		}

		@JavascriptInterface
		public int GetSubtitleTrack() {
			return backend.getSubtitleTrack();
		}

		@JavascriptInterface
		public int GetAudioTracksCount() {
			return backend.getAudioTrackCount();
		}

		@JavascriptInterface
		public int GetSubtitleTracksCount() {
			return backend.getSubtitleTrackCount();
		}

		@JavascriptInterface
		public long GetDuration() {
			return backend.getDuration();
		}

		@JavascriptInterface
		public boolean IsSubtitlesSupported() {
			return backend.isSubtitlesSupported();
		}

		@JavascriptInterface
		public boolean SetAudioTrack(int index) {
			return backend.setAudioTrack(index);
		}

		@JavascriptInterface
		public boolean SetSubtitleTrack(int index) {
			return backend.setSubtitleTrack(index);
		}

		@JavascriptInterface
		public void SetVideoArea(float width, float height) throws InterruptedException, ExecutionException {
			// Sizes the surfaces inside the container, while Resize moves and sizes the container
			// itself.
			FutureTask<Boolean> task = new FutureTask<>(() -> { return layoutVideoArea(width, height); });

			runOnUiThread(task);
			task.get(); // wait for the UI thread
		}

		@JavascriptInterface
		public String Offset() {
			// Returns the last accepted bounds as "left|top|width|height", not values read from
			// the live view.
			return videoArea.getLeft() + "|" + videoArea.getTop() + "|" + videoArea.getWidth() + "|" + videoArea.getHeight();
		}

		@JavascriptInterface
		public void Resize(float left, float top, float width, float height) throws InterruptedException, ExecutionException {
			FutureTask<Boolean> task = new FutureTask<>(() -> { return resizeVideo(left, top, width, height); });

			runOnUiThread(task);
			task.get(); // wait for the UI thread
		}

		@JavascriptInterface
		public void Show() throws InterruptedException, ExecutionException {
			FutureTask<Void> task = new FutureTask<>(() -> { return showVideo(); });

			runOnUiThread(task);
			task.get(); // wait for the UI thread
		}

		@JavascriptInterface
		public void Hide() throws InterruptedException, ExecutionException {
			FutureTask<Void> task = new FutureTask<>(() -> { return hideVideo(); });

			runOnUiThread(task);
			task.get(); // wait for the UI thread
		}

		@JavascriptInterface
		public boolean Visible() {
			// Reads the container's visibility directly, so INVISIBLE and GONE both count as
			// hidden.
			return videoContainer.getVisibility() == View.VISIBLE;
		}
	}

	private void loadScript(StringBuilder script) {
		webView.loadUrl(script.toString());
	}

	/**
	 * Builds a javascript: URL that calls name with each param: unquoted when it looks like a
	 * decimal number, in single quotes otherwise, all inside try/catch so a missing or failing
	 * page function is ignored. For example, ("player.OnEvent", "2", "45") gives
	 * javascript:try{player.OnEvent(2, 45);}catch(e){}. Posting to the WebView runs the load on
	 * the UI thread, so callers on any thread can use this.
	 */
	public void callScript(String name, String... params) {
		StringBuilder script = new StringBuilder();

		script.append("javascript:try{" + name + "(");
		if (params != null && params.length > 0) {
			// last counts down so that the final param gets the closing ");}catch(e){}" and every
			// earlier one gets ", ".
			int last = params.length;

			for (String param: params) {
				script.append((param.matches("-?\\d+(\\.\\d+)?") ? param: ("'" + param + "'")) + (last > 1 ? ", " : ");}catch(e){}"));
				last--;
			}
		} else {
			script.append(");}catch(e){}");
		}
		webView.post(() -> { loadScript(script); });
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events for the listed codes are sent to device.OnKey and consumed. Key-up
		// events and other keys, including the D-pad and back, go through the normal dispatch, so
		// the WebView and the back callback still get them. Some keys share a name, such as rewind
		// and step backward.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int code = event.getKeyCode();
			String name;

			switch (code) {
			case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
			case KeyEvent.KEYCODE_DEL: name = "prech"; break;
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_CHANNEL_DOWN: name = "pdown"; break;
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_CHANNEL_UP: name = "pup"; break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY: name = "play"; break;
			case KeyEvent.KEYCODE_INFO: name = "info"; break;
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD: name = "forward"; break;
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: name = "backward"; break;
			case KeyEvent.KEYCODE_MEDIA_REWIND: name = "backward"; break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: name = "forward"; break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: name = "prev"; break;
			case KeyEvent.KEYCODE_MEDIA_NEXT: name = "next"; break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE: name = "pause"; break;
			case KeyEvent.KEYCODE_MEDIA_STOP: name = "stop"; break;
			default: name = null;
			}
			if (name != null) {
				callScript("device.OnKey", name);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// From API 29 the cutout comes from the default display; on API 28 from the decor view's
		// root insets. Its safe insets are subtracted from the size taken in onCreate; for
		// example, a width of 2340 with a left inset of 80 gives 2260.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout cutOut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getWindowManager().getDefaultDisplay().getCutout() : getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

			if (cutOut != null) {
				screenWidth -= cutOut.getSafeInsetLeft() + cutOut.getSafeInsetRight();
				screenHeight -= cutOut.getSafeInsetTop() + cutOut.getSafeInsetBottom();
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Page history goes back first. When the WebView cannot go back but its history
				// index is above 0, the page gets a "back" key; at the first entry the app exits.
				if (webView.canGoBack()) {
					webView.goBack();
				} else if (webView.copyBackForwardList().getCurrentIndex() > 0) {
					callScript("device.OnKey", "back");
				} else {
					exitApp();
				}
			}
		});
		playerName = prefs.getString("player", "Auto");
		switch (playerName) {
		case "Native": backend = new NativePlayer(); break;
		case "VLC": backend = new VlcPlayer(false); break;
		case "VLC MediaCodec": backend = new VlcPlayer(true); break;
		case "Vitamio": backend = new VitamioPlayer(); break;
		case "Auto":
		default: // unknown names fall back to Auto
			if (!playerName.equals("Auto")) {
				playerName = "Auto";
			}
			// Auto uses the platform player below API 18 or on two listed models of one brand;
			// everywhere else it uses VLC, with hardware decoding decided by the device.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || Build.BRAND != null && Build.BRAND.equalsIgnoreCase("INEXT") && Build.MODEL != null && (Build.MODEL.equals("TV4") || Build.MODEL.equals("TV5"))) {
				backend = new NativePlayer();
			} else {
				backend = new VlcPlayer(null);
			}
		}
		// init runs before the surfaces and the page exist, so the VLC player is ready when the
		// surfaces arrive.
		backend.init();

		DisplayMetrics metrics = new DisplayMetrics();

		// Real metrics cover the whole display with its bars, matching the full-screen layout that
		// hideSystemBars sets up.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on and off are sent as 3 and 4, but only while the activity is resumed.
		registerReceiver(screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (active) {
					if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
						callScript("device.OnEvent", String.valueOf(3));
					} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						callScript("device.OnEvent", String.valueOf(4));
					}
				}
			}
		}, filter);
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

				// Sends 5 when the state changes to connected and 6 when it changes to
				// disconnected. A network in the CONNECTING state does not count as lost, and
				// repeated broadcasts with no change send nothing.
				if (networkInfo != null && networkInfo.isConnected()) {
					if (!connected) {
						connected = true;
						callScript("device.OnEvent", String.valueOf(5));
					}
				} else {
					if ((networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTING) && connected) {
						connected = false;
						callScript("device.OnEvent", String.valueOf(6));
					}
				}
			}
		}, filter);
		// Puts the bars back into hiding whenever they reappear; see onUiVisibilityChanged.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> onUiVisibilityChanged(visibility));
		videoContainer = findViewById(R.id.videoContainer);
		videoSurface = findViewById(R.id.videoSurface);
		// The screen stays on while the video surface is shown.
		videoSurface.getHolder().setKeepScreenOn(true);
		subtitleSurface = findViewById(R.id.subtitleSurface);
		// The subtitle surface sits above the video surface and is translucent, so only the drawn
		// subtitles cover the video.
		subtitleSurface.setZOrderMediaOverlay(true);
		subtitleSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		webView = findViewById(R.id.webView);
		webView.setWebChromeClient(new WebChromeClient());
		// Any load error hides the page. When loading then finishes, a dialog offers a retry,
		// which restarts the process, while cancelling it exits. A load with no error marks the
		// network as connected, so the next network broadcast does not report it again.
		webView.setWebViewClient(new WebViewClient() {
			private boolean errorReceived = false;

			@SuppressWarnings("deprecation")
			private void onPositive(DialogInterface dialog, int which) {
				dialog.dismiss();
				restartActivity();
			}

			@SuppressWarnings("deprecation")
			private void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				exitApp();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {
				if (errorReceived) {
					new AlertDialog.Builder(context).setMessage(R.string.loadError).setPositiveButton(R.string.retry, (dialog, which) -> onPositive(dialog, which)).setOnCancelListener(dialog -> onCancel(dialog)).show();
				} else {
					connected = true;
				}
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				webView.setVisibility(View.INVISIBLE);
				errorReceived = true;
			}
		});
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setDatabasePath(getDatabasePath(getPackageName()).getPath());
		}
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDisplayZoomControls(false);
		// The user agent carries the OS release, the Build fields, the screen size as known in
		// onCreate and the backend name, so the page can learn these before calling any interface.
		webView.getSettings().setUserAgentString("Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.CODENAME + "); Portal Box; Sandroid TV 1.0.3; " + Build.BRAND + " " + Build.MODEL + " (" + Build.ID + "; " + Build.HARDWARE + "; " + Build.PRODUCT + "; " + Build.DISPLAY + "; " + screenWidth + "x" + screenHeight + "; " + backend.getBackendName() + ")");
		webView.getSettings().setJavaScriptEnabled(true);
		// These names are the script objects the page calls, and also the targets that callScript
		// addresses, such as player.OnEvent and device.OnKey.
		webView.addJavascriptInterface(new PlayerInterface(), "player");
		webView.addJavascriptInterface(new DeviceInterface(), "device");
		webView.addJavascriptInterface(new DisplayInterface(), "display");
		webView.addJavascriptInterface(new SandroidInterface(), "sandroid");
		// Transparent, so whatever lies beneath the WebView in the layout stays visible where the
		// page draws nothing.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollContainer(false);
		webView.setInitialScale(0);
		// Cache and history are cleared before every start, so the page is fetched fresh and the
		// back handling begins at the first history entry.
		webView.clearCache(true);
		webView.clearHistory();
		webView.loadUrl("https://portalbox.example/");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no menu is shown; the menu key opens the player picker instead,
		// and invalidateOptionsMenu makes the system ask again the next time.
		invalidateOptionsMenu();
		new OptionsMenu();
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes what onCreate set up: both receivers, the backend and the WebView.
		unregisterReceiver(screenReceiver);
		unregisterReceiver(networkReceiver);
		backend.release();
		webView.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// From here on, screen on and off broadcasts are no longer sent to the page.
		active = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to the activity sends 1 to device.OnEvent; onStop sends 2.
		callScript("device.OnEvent", String.valueOf(1));
	}

	@Override
	public void onResume() {
		super.onResume();
		hideSystemBars();
		active = true;
		// surfaceCreated hands each holder to the backend and surfaceDestroyed takes it back;
		// adding the callbacks again on a later resume would deliver every surface twice.
		if (surfaceCallbacksAdded) {
			return; // the callbacks of the first resume stay
		}
		surfaceCallbacksAdded = true;
		videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				backend.setVideoSurface(holder, true);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				backend.setVideoSurface(holder, false);
			}
		});
		subtitleSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				backend.setSubtitleSurface(holder, true);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				backend.setSubtitleSurface(holder, false);
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		callScript("device.OnEvent", String.valueOf(2));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus can return with the bars shown, for example after a dialog, so they are hidden
		// again.
		if (hasFocus) {
			hideSystemBars();
		}
	}

	@SuppressWarnings("deprecation")
	private void onUiVisibilityChanged(int visibility) {
		// Called from the listener set in onCreate; as soon as the fullscreen flag is cleared, the
		// bars are hidden again.
		if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			hideSystemBars();
		}
	}

	@SuppressWarnings("deprecation")
	private void hideSystemBars() {
		// From API 30 the insets controller hides the bars and lets a swipe show them briefly;
		// older versions use the immersive sticky flags for the same effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			getWindow().setDecorFitsSystemWindows(false);
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.systemBars());
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
