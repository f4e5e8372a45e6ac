/*
 * Drives MainActivity under Robolectric and checks what its portal WebView receives: the URL and
 * user agent it loads, the JavaScript objects it exposes, and the javascript: URLs the activity
 * sends for keys, lifecycle, network and player events. PageShadow records every URL loaded into
 * the page, and page() returns those URLs as plain script text. TracksShadow decides which track
 * types Android's MediaPlayer reports, and the stub Vitamio and LibVLC players read their tracks
 * from that MediaPlayer. setUp clears this static state and collects every MediaPlayer shadow into
 * hosts, so host() is the player in use. Each test calls start() first, and System.exit is turned
 * into a SecurityException so that exits() can confirm the app quit.
 */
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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

import org.junit.After;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PageShadow.class, MainActivityTest.TracksShadow.class})
public class MainActivityTest {
	/** The WebView's shadow, keeping every URL and script that the page was given. */
	@Implements(WebView.class)
	public static class PageShadow extends ShadowWebView {
		/**
		 * Static because Robolectric creates the shadow instances itself; setUp and every page()
		 * call clear it, so it holds only what arrived since the last read.
		 */
		static final List<String> loaded = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// The super call comes first so that ShadowWebView's own record, read through
			// getLastLoadedUrl, keeps working alongside this list.
			super.loadUrl(url);
			loaded.add(url);
		}
	}

	/** Android's MediaPlayer shadow, whose media holds tracks of the types in the list. */
	@Implements(android.media.MediaPlayer.class)
	public static class TracksShadow extends ShadowMediaPlayer {
		/**
		 * Track types in host order, one TrackInfo each; empty means the media reports no tracks
		 * at all, which is the state the tests start in.
		 */
		static final List<Integer> types = new ArrayList<>();

		@Implementation
		protected android.media.MediaPlayer.TrackInfo[] getTrackInfo() {
			// TrackInfo has no public constructor, so each one is built by reflection from a type
			// and an empty MediaFormat; for example, types [1, 2, 2, 4] give four entries, two of
			// them audio.
			return types.stream().map(type -> ReflectionHelpers.callConstructor(android.media.MediaPlayer.TrackInfo.class, ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, new MediaFormat()))).toArray(android.media.MediaPlayer.TrackInfo[]::new);
		}

		/**
		 * Selection does nothing, so track tests judge SetAudioTrack and SetSubtitleTrack only by
		 * what the players return and remember.
		 */
		@Implementation
		protected void selectTrack(int index) {}
	}

	// setUp registers this source with a 10000 ms duration, which the play-through tests expect
	// back from GetDuration.
	static final String URL = "http://media.example/film.mp4";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	// Every MediaPlayer shadow created during the test, in creation order; a retry adds another
	// one, so its size counts how many players were built.
	final List<ShadowMediaPlayer> hosts = new ArrayList<>();
	// The last size passed to the fake holder's setFixedSize, as "widthxheight"; it stays null
	// until a player asks for a fixed size.
	String videoSize;

	@Before
	public void setUp() {
		PageShadow.loaded.clear();
		TracksShadow.types.clear();
		// Registered before start() so that players the activity creates during setup are recorded
		// too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> hosts.add(shadow));
		// Duration 10000 ms and no preparation delay, so prepareAsync completes as soon as the
		// main looper idles.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(10000, 0));
		// Allows everything except exit, so System.exit from the app throws here instead of ending
		// the test JVM; tearDown removes it again.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
	}

	void start(String player) {
		// A null value removes the stored player; commit rather than apply makes the write finish
		// before onCreate reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putString("player", player).commit();
		// setup() runs create, start, postCreate, resume and visible, so the page and its objects
		// exist when this returns.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		// Discards what the page got during start-up, so a test's first page() sees only the calls
		// that test caused.
		page();
	}

	/** What the page was given since the last call, scripts without their try-catch wrapper. */
	String page() {
		// Runs the queued main-thread tasks first, so calls the activity posted have reached the
		// shadow before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		// For example, "javascript:try{device.OnKey('play');}catch(e){}" becomes
		// "device.OnKey('play')"; because the group excludes ';', a script with several statements
		// stays wrapped.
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
		// The newest player; if no player was created, get(-1) throws.
		return hosts.get(hosts.size() - 1);
	}

	/** Creates or destroys the surfaces, as the display does. */
	void surfaces(boolean created) {
		// One Surface backs both the video and the subtitle view, so whichever surface a player
		// uses, it gets this object.
		Surface surface = new Surface(new SurfaceTexture(0));
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public void setFixedSize(int width, int height) {
				videoSize = width + "x" + height;
			}
		};

		for (int id: new int[] {R.id.videoSurface, R.id.subtitleSurface}) {
			// Calls every callback the activity registered on each view's fake holder, passing the
			// custom holder so the callbacks see its surface and its setFixedSize.
			for (SurfaceHolder.Callback callback: shadowOf((SurfaceView)activity.findViewById(id)).getFakeSurfaceHolder().getCallbacks())
				if (created)
					callback.surfaceCreated(holder);
				else
					callback.surfaceDestroyed(holder);
		}
	}

	boolean key(int code) {
		// Dispatched through the decor view so the activity's own key handling runs; only the
		// result of the key press is returned.
		boolean handled = activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));

		// The release follows, as from a remote, and its result is ignored.
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		return handled;
	}

	/** Runs the action, which must end the app with System.exit(0), which setUp stops. */
	static void exits(Runnable action) {
		// The exit may come from the action itself or from work it posts, which is why the looper
		// idles before the test is failed.
		try {
			action.run();
			shadowOf(Looper.getMainLooper()).idle();
			fail("the app did not exit");
		} catch (SecurityException e) {
			// Any exit status other than 0 fails here.
			assertEquals("exit 0", e.getMessage());
		}
	}

	void assertRestarted() {
		// getNextStartedActivity removes the intent it returns, so each restart can be checked
		// only once.
		Intent intent = shadowOf(activity).getNextStartedActivity();

		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void startsOnAutoAndGivesThePortalItsObjects() {
		// With no stored player the activity runs on Auto, and the agent ends with the chosen
		// backend.
		start(null);
		String agent = webView.getSettings().getUserAgentString();

		assertEquals("https://portalbox.example/", shadowOf(webView).getLastLoadedUrl());
		// The assertion message prints the whole agent, and its tail must carry the display size,
		// 320x470.
		assertTrue(agent, agent.contains("; Portal Box; Sandroid TV 1.0.3; ") && agent.endsWith("; 320x470; VLC)"));
		for (String name: new String[] {"player", "device", "display", "sandroid"})
			assertNotNull(name, object(name));
	}

	@Test
	public void playerChoiceDialogSavesTheNewPlayerAndRestarts() {
		start("VLC");
		// Menu opens the player choice: five entries, and with VLC stored, index 2 is checked.
		assertTrue(key(KeyEvent.KEYCODE_MENU));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertTrue(dialog.isShowing());
		assertEquals(5, shadowOf(dialog).getItems().length);
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2); // the same one
		assertFalse(dialog.isShowing());
		// Picking the current player closes the dialog and starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		((MainActivity.SandroidInterface)object("sandroid")).ShowMenu();
		// Index 1 stores Native, starts MainActivity again and exits; exits() catches the exit so
		// the preference and the intent can be checked afterwards.
		exits(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1));
		assertEquals("Native", activity.getSharedPreferences("preferences", 0).getString("player", null));
		assertRestarted();
	}

	/** Plays URL from 3 s and goes through the calls that every backend takes; the page hears firstEvents first. */
	MainActivity.PlayerInterface playsThrough(String backend, String firstEvents, State stopped) throws Exception {
		start(backend);
		MainActivity.PlayerInterface player = object("player");

		// The surfaces are created before Play, as the display would create them.
		surfaces(true);
		player.Play(URL, 3000);
		// The page must hear exactly firstEvents; because MediaInfo has no delay, the host has
		// already prepared, jumped to 3000 ms and started.
		assertEquals(firstEvents, page());
		assertEquals(State.STARTED, host().getState());
		assertEquals(3000, host().getCurrentPositionRaw());
		// 10000 is the duration registered for URL in setUp.
		assertEquals(10000, player.GetDuration());
		player.Pause();
		assertEquals(State.PAUSED, host().getState());
		player.Continue();
		assertEquals(State.STARTED, host().getState());
		player.Seek(8000);
		// Idling lets the seek complete, and the events it produces are dropped before the
		// position is checked.
		page();
		assertEquals(8000, host().getCurrentPositionRaw());
		// Two seconds of looper time must yield exactly one player.OnEvent(5), whatever the
		// backend.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("player.OnEvent(5)", page());
		player.Stop();
		// The state after Stop depends on the backend: END where the host is released, IDLE for
		// the LibVLC stub, whose stop resets the host.
		assertEquals(stopped, host().getState());
		return player;
	}

	@Test
	public void nativePlaysThroughAndroidsMediaPlayer() throws Exception {
		MainActivity.PlayerInterface player = playsThrough("Native", "player.OnEvent(1)", State.END);

		// TracksShadow.types is empty, so there are no audio tracks, the index is -1 and selecting
		// track 0 fails.
		assertEquals(0, player.GetAudioTracksCount());
		assertEquals(-1, player.GetAudioTrack());
		assertFalse(player.SetAudioTrack(0));
	}

	@Test
	public void nativeReportsInfoAndErrorsRetriesWhenTheServerDiedAndPlaysOnWhenTheAppComesBack() throws Exception {
		start("Native");
		MainActivity.PlayerInterface player = object("player");

		surfaces(true);
		player.Play(URL, 3000);
		page();
		// Buffering start, first frame, buffering end and an unsupported-format error must reach
		// the page as events 2, 3, 4 and 6, in that order.
		host().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		host().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		host().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		host().invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
		assertEquals("player.OnEvent(2) player.OnEvent(3) player.OnEvent(4) player.OnEvent(6)", page());
		// A died server counts as no error: a second host is built for the same URL, resumes at
		// the 3000 ms start and the page hears event 1 again.
		host().invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals("player.OnEvent(1)", page());
		assertEquals(2, hosts.size());
		assertEquals(DataSource.toDataSource(URL), host().getDataSource());
		assertEquals(3000, host().getCurrentPositionRaw());
		surfaces(false);
		// The surfaces go away while the activity is in the background; after resume, playback
		// must be STARTED again and the video holder must have one callback, so resuming registers
		// no duplicate.
		controller.pause().stop().restart().start().resume();
		surfaces(true);
		assertEquals(State.STARTED, host().getState());
		assertEquals(1, shadowOf((SurfaceView)activity.findViewById(R.id.videoSurface)).getFakeSurfaceHolder().getCallbacks().size());
		page();
		// addException makes setDataSource throw for this source, and the page must hear that as
		// event 6.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/gone"), new IOException());
		player.Play("http://media.example/gone");
		assertEquals("player.OnEvent(6)", page());
	}

	@Test
	public void vlcPlaysThroughLibVlc() throws Exception {
		// The LibVLC stub's events reach the page as two event-2 calls carrying 0 and 100, then
		// event 3.
		playsThrough("VLC", "player.OnEvent(2, 0) player.OnEvent(2, 100) player.OnEvent(3)", State.IDLE);
	}

	@Test
	public void vlcStopsLiveStreamsOnPauseSkipsTheFirstTrackEntryReportsErrorsAndFitsTheScreen() throws Exception {
		MediaInfo live = new MediaInfo(60000, 0);

		live.duration = -1; // a stream that tells no length
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/live"), live);
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/gone"), new IOException());
		start("VLC MediaCodec");
		MainActivity.PlayerInterface player = object("player");

		surfaces(true);
		player.Play("http://media.example/live");
		page();
		// A length of -1 must reach the page as 0. The stub's track lists always start with a
		// Disable entry, so counts of 0 show that this entry is not counted.
		assertEquals(0, player.GetDuration());
		assertEquals(0, player.GetAudioTracksCount());
		assertEquals(0, player.GetSubtitleTracksCount());
		assertFalse(player.SetAudioTrack(0));
		// Pausing a stream with no length stops it, so the host is reset to IDLE instead of
		// PAUSED.
		player.Pause();
		assertEquals(State.IDLE, host().getState());
		player.Play("http://media.example/gone");
		// A source that fails gives the opening event, then error event 6.
		assertEquals("player.OnEvent(2, 0) player.OnEvent(6)", page());
		player.Play(URL);
		page();
		TracksShadow.types.addAll(List.of(1, 2, 2, 4)); // video, audio, audio, subtitle
		// Two audio tracks, at host indexes 1 and 2; before any choice the first audio track
		// counts as current, and SetAudioTrack(1) moves to the second.
		assertEquals(2, player.GetAudioTracksCount());
		assertEquals(0, player.GetAudioTrack());
		assertTrue(player.SetAudioTrack(1));
		assertEquals(1, player.GetAudioTrack());
		assertTrue(player.SetSubtitleTrack(0));
		assertEquals(0, player.GetSubtitleTrack());
		// The size the activity passes to the vout's setWindowSize reaches the holder as
		// setFixedSize, and it must match the display.
		host().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		assertEquals("320x470", videoSize);
		// An empty URL stops playback, which leaves the host reset to IDLE.
		player.Play("");
		assertEquals(State.IDLE, host().getState());
	}

	@Test
	public void vitamioPlaysThroughVitamio() throws Exception {
		MainActivity.PlayerInterface player = playsThrough("Vitamio", "player.OnEvent(1)", State.END);

		player.Play(URL);
		page();
		// Destroying and recreating the surfaces during playback must leave the host playing.
		surfaces(false);
		surfaces(true);
		assertEquals(State.STARTED, host().getState());
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/gone"), new IOException());
		player.Play("http://media.example/gone");
		assertEquals("player.OnEvent(6)", page());
	}

	@Test
	public void autoTakesNativeOnOldBoxesAndMediaCodecWhenTheDeviceHasAHardwareDecoder() {
		// A hardware AVC decoder is registered, so with an unrecognised stored name the activity
		// picks VLC MediaCodec.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.box.avc.decoder").setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
		start("Unknown");
		assertTrue(webView.getSettings().getUserAgentString().endsWith("; VLC MediaCodec)"));
		// These brand and model values apply from the second start, where Auto must pick Native.
		ShadowBuild.setBrand("inext");
		ShadowBuild.setModel("TV5");
		start("Auto");
		assertTrue(webView.getSettings().getUserAgentString().endsWith("; Native)"));
	}

	@Test
	public void videoAreaResizesCentresTheSurfacesAndShows() throws Exception {
		start(null);
		MainActivity.PlayerInterface player = object("player");
		View container = activity.findViewById(R.id.videoContainer);

		player.Resize(10, 20, 300, 200);
		// A negative left makes this call be ignored, so Offset still reports the first area as
		// left|top|width|height.
		player.Resize(-1, 0, 100, 100);
		assertEquals("10|20|300|200", player.Offset());
		FrameLayout.LayoutParams area = (FrameLayout.LayoutParams)container.getLayoutParams();
		assertEquals("10 20 300 200", area.leftMargin + " " + area.topMargin + " " + area.width + " " + area.height);
		page();
		// A 100x50 video is centred in the 300x200 area: left (300-100)/2 = 100, top (200-50)/2 =
		// 75, on both surfaces.
		player.SetVideoArea(100, 50);
		for (int id: new int[] {R.id.videoSurface, R.id.subtitleSurface}) {
			RelativeLayout.LayoutParams surface = (RelativeLayout.LayoutParams)activity.findViewById(id).getLayoutParams();
			assertEquals("100 75 100 50", surface.leftMargin + " " + surface.topMargin + " " + surface.width + " " + surface.height);
		}
		player.Hide();
		assertFalse(player.Visible());
		player.Show();
		assertTrue(player.Visible());
	}

	@Test
	public void deviceTellsItsFactsAndTheAndroidIdForPlaceholderSerials() {
		String[] fields = {"BRAND", "MODEL", "ID", "HARDWARE", "PRODUCT", "MANUFACTURER", "DISPLAY", "FINGERPRINT"};

		// Each Build field is set to its own name in lower case, so the getters joined in order
		// must read the field list; GetBuild reads DISPLAY.
		for (String field: fields)
			ReflectionHelpers.setStaticField(Build.class, field, field.toLowerCase());
		start(null);
		MainActivity.DeviceInterface device = object("device");

		assertEquals(String.join(" ", fields).toLowerCase(), String.join(" ", device.GetBrand(), device.GetModel(), device.GetId(), device.GetHardware(), device.GetProduct(), device.GetManufacturer(), device.GetBuild(), device.GetFingerprint()));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1e2d3c");
		// These serials are treated as placeholders and replaced by ANDROID_ID; the real-looking
		// serial below comes back unchanged.
		for (String serial: new String[] {"unknown", "0123456789ABCDEF", "BOX000000"}) {
			ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
			assertEquals("5f1e2d3c", device.GetSerial());
		}
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "LT4K7Q2");
		assertEquals("LT4K7Q2", device.GetSerial());
		// The resolution comes back as width|height of the display.
		assertEquals("320|470", ((MainActivity.DisplayInterface)object("display")).GetResolution());
	}

	@Test
	public void sandroidTellsFeaturesOpensUrisThatAnActivityTakesAndExits() {
		start(null);
		MainActivity.SandroidInterface sandroid = object("sandroid");
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tv"));
		ResolveInfo info = new ResolveInfo();

		assertEquals("1.0.3", sandroid.GetVersion());
		// IsTV follows the leanback feature: false until the package manager reports that feature.
		assertFalse(sandroid.IsTV());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		assertTrue(sandroid.HasFeature(PackageManager.FEATURE_LEANBACK));
		assertTrue(sandroid.IsTV());
		sandroid.OpenUri("market://details?id=tv");
		// With no activity resolving the URI, OpenUri starts nothing; once a resolver is
		// registered for this exact intent, the URI is opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
		sandroid.OpenUri("market://details?id=tv");
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
		exits(sandroid::Exit);
	}

	@Test
	public void remoteKeysOfTheTableReachThePage() {
		start(null);
		assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		shadowOf(Looper.getMainLooper()).idle();
		// The raw list is checked here to confirm the try-catch wrapper that page() strips.
		assertEquals(List.of("javascript:try{device.OnKey('play');}catch(e){}"), PageShadow.loaded);
		page();
		key(KeyEvent.KEYCODE_CHANNEL_UP);
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		key(KeyEvent.KEYCODE_DPAD_UP);
		// Only keys in the activity's table reach the page: DPAD_UP sends nothing, and channel up
		// is sent as 'pup'.
		assertEquals("device.OnKey('pup') device.OnKey('stop')", page());
	}

	@Test
	public void backGoesBackInHistoryThenTellsThePageThenExits() {
		start(null);
		shadowOf(webView).setCanGoBack(true);
		key(KeyEvent.KEYCODE_BACK);
		// While the WebView can go back, Back goes back in history.
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		shadowOf(webView).pushEntryToHistory("http://portalbox.example/");
		shadowOf(webView).pushEntryToHistory("http://portalbox.example/tv");
		key(KeyEvent.KEYCODE_BACK);
		// With history entries but no way back, the page is told about the key instead.
		assertEquals("device.OnKey('back')", page());
		start(null);
		// A fresh activity has no history, so Back exits.
		exits(() -> key(KeyEvent.KEYCODE_BACK));
	}

	// Idling lets the activity's receivers run before the page is read.
	void broadcast(String action) {
		activity.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageHearsOfLifecycleScreenAndNetwork() {
		start(null);
		ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));

		controller.pause().stop().restart().start().resume();
		// Pausing, then resuming, must send events 2 and 1 in that order.
		assertEquals("device.OnEvent(2) device.OnEvent(1)", page());
		broadcast(Intent.ACTION_SCREEN_ON);
		broadcast(Intent.ACTION_SCREEN_OFF);
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTING));
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		network.setActiveNetworkInfo(null);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		// The two screen broadcasts and four network broadcasts must give exactly these four
		// calls, in order, so not every network broadcast is passed on.
		assertEquals("device.OnEvent(3) device.OnEvent(4) device.OnEvent(5) device.OnEvent(6)", page());
		controller.pause();
		broadcast(Intent.ACTION_SCREEN_ON);
		// After pause, broadcasts no longer reach the page.
		assertEquals("", page());
	}

	@Test
	public void failedPageShowsTheLoadErrorDialogWhoseRetryRestartsAndCancelExits() {
		start(null);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		client.onPageFinished(webView, "http://portalbox.example/");
		// A page that finishes without an earlier error shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://portalbox.example/");
		// An error hides the WebView at once, and the dialog waits for the next page finish.
		assertEquals(View.INVISIBLE, webView.getVisibility());
		client.onPageFinished(webView, "http://portalbox.example/");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals(activity.getString(R.string.loadError), shadowOf(dialog).getMessage().toString());
		// Retry restarts the activity and exits; cancelling the dialog exits as well.
		exits(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertRestarted();
		client.onPageFinished(webView, "http://portalbox.example/");
		exits(() -> ShadowAlertDialog.getLatestAlertDialog().cancel());
	}

	@Test
	public void systemBarsStayHidden() {
		start(null);
		WindowInsetsController bars = activity.getWindow().getInsetsController();

		// No system bar type may be requested visible, and the bars may come back only briefly, by
		// swipe.
		assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
		// Bars shown by hand must be hidden again, both on regaining focus and on a system UI
		// visibility change.
		bars.show(WindowInsets.Type.systemBars());
		activity.onWindowFocusChanged(true);
		assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
		bars.show(WindowInsets.Type.systemBars());
		activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
		assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
	}
}
