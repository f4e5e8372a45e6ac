package com.lorvelin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import res.Ids;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PageShadow.class)
public class MainActivityTest {
	/** The WebView's shadow, keeping every URL and script that the page was given. */
	@Implements(WebView.class)
	public static class PageShadow extends ShadowWebView {
		static final List<String> loaded = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			loaded.add(url);
		}
	}

	static final String URL = "http://media.example/film.mp4";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	final List<ShadowMediaPlayer> hosts = new ArrayList<>();
	MediaInfo media = new MediaInfo(10000, 0);

	@Before
	public void setUp() {
		PageShadow.loaded.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> hosts.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
	}

	MainActivity start(String player) {
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString("player", player).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(Ids.webView);
		page();
		return activity;
	}

	/** What the page was given since the last call, scripts without their try-catch wrapper. */
	String page() {
		shadowOf(Looper.getMainLooper()).idle();
		String page = String.join(" ", PageShadow.loaded).replaceAll("javascript:try\\{([^;]*);\\}catch\\(e\\)\\{\\}", "$1");

		PageShadow.loaded.clear();
		return page;
	}

	<T> T object(String name) {
		@SuppressWarnings("unchecked")
		T object = (T)shadowOf(webView).getJavascriptInterface(name);
		return object;
	}

	ShadowMediaPlayer host() {
		return hosts.get(hosts.size() - 1);
	}

	/** Creates the surfaces, as the display does. */
	void createSurfaces() {
		Surface surface = new Surface(new SurfaceTexture(0));
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};

		for (int id: new int[] {Ids.videoSurface, Ids.subtitleSurface}) {
			for (SurfaceHolder.Callback callback: shadowOf((SurfaceView)activity.findViewById(id)).getFakeSurfaceHolder().getCallbacks())
				callback.surfaceCreated(holder);
		}
	}

	boolean key(int code) {
		boolean handled = activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));

		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		return handled;
	}

	/** Runs the action, which must end the app with System.exit(0); the exit is stopped. */
	static void exits(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	void assertRestarted() {
		Intent intent = shadowOf(activity).getNextStartedActivity();

		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void startsOnTheSavedPlayerAndGivesThePortalItsObjects() {
		start(null);
		String agent = webView.getSettings().getUserAgentString();

		assertEquals("http://portalbox.example/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(agent, agent.contains("; Portal Box; Sandroid TV 1.0.3; ") && agent.endsWith("; 320x470; VLC)"));
		for (String name: new String[] {"player", "device", "display", "sandroid"})
			assertNotNull(name, object(name));
	}

	@Test
	public void playerChoiceDialogSavesTheNewPlayerAndRestarts() {
		start("VLC");
		assertTrue(key(KeyEvent.KEYCODE_MENU));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertTrue(dialog.isShowing());
		assertEquals(5, shadowOf(dialog).getItems().length);
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2); // the same one
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		((MainActivity.SandroidInterface)object("sandroid")).ShowMenu();
		exits(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1));
		assertEquals("Native", activity.getSharedPreferences("preferences", 0).getString("player", null));
		assertRestarted();
	}

	/** Plays URL from 3 s and goes through the calls that every backend takes; the page hears firstEvents first. */
	MainActivity.PlayerInterface playsThrough(String backend, String firstEvents, State stopped) {
		start(backend);
		MainActivity.PlayerInterface player = object("player");

		createSurfaces();
		player.Play(URL, 3000);
		assertEquals(firstEvents, page());
		assertEquals(State.STARTED, host().getState());
		assertEquals(3000, host().getCurrentPositionRaw());
		assertEquals(10000, player.GetDuration());
		player.Pause();
		assertEquals(State.PAUSED, host().getState());
		player.Continue();
		assertEquals(State.STARTED, host().getState());
		player.Seek(8000);
		page();
		assertEquals(8000, host().getCurrentPositionRaw());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("player.OnEvent(5)", page());
		player.Stop();
		assertEquals(stopped, host().getState());
		return player;
	}

	@Test
	public void nativePlaysThroughAndroidsMediaPlayer() {
		MainActivity.PlayerInterface player = playsThrough("Native", "player.OnEvent(1)", State.END);

		assertEquals(0, player.GetAudioTracksCount());
		assertEquals(-1, player.GetAudioTrack());
		assertFalse(player.SetAudioTrack(0));
	}

	@Test
	public void nativeReportsInfoAndErrorsAndRetriesWhenTheServerDied() {
		start("Native");
		createSurfaces();
		((MainActivity.PlayerInterface)object("player")).Play(URL, 3000);
		page();
		host().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		host().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		host().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		host().invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
		assertEquals("player.OnEvent(2) player.OnEvent(3) player.OnEvent(4) player.OnEvent(6)", page());
		host().invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals("player.OnEvent(1)", page());
		assertEquals(2, hosts.size());
		assertEquals(DataSource.toDataSource(URL), host().getDataSource());
		assertEquals(3000, host().getCurrentPositionRaw());
	}

	@Test
	public void vlcPlaysThroughLibVlc() {
		playsThrough("VLC", "player.OnEvent(2, 0) player.OnEvent(2, 100) player.OnEvent(3)", State.IDLE);
	}

	@Test
	public void vlcStopsStreamsOfUnknownLengthOnPauseSkipsTheFirstTrackEntryAndReportsErrors() {
		MediaInfo live = new MediaInfo(60000, 0);

		live.duration = -1; // a stream that tells no length
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/live"), live);
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/gone"), new IOException());
		start("VLC MediaCodec");
		MainActivity.PlayerInterface player = object("player");

		createSurfaces();
		player.Play("http://media.example/live");
		page();
		assertEquals(0, player.GetDuration());
		assertEquals(0, player.GetAudioTracksCount());
		assertEquals(0, player.GetSubtitleTracksCount());
		assertFalse(player.SetAudioTrack(0));
		player.Pause();
		assertEquals(State.IDLE, host().getState());
		player.Play("http://media.example/gone");
		assertEquals("player.OnEvent(2, 0) player.OnEvent(6)", page());
		player.Play(URL);
		page();
		player.Play("");
		assertEquals(State.IDLE, host().getState());
	}

	@Test
	public void vitamioPlaysThroughVitamio() {
		playsThrough("Vitamio", "player.OnEvent(1)", State.END);
	}
}
