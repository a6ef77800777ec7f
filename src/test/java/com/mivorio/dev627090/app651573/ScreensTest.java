/*
 * Parameterized Robolectric tests that run once per home screen entry: each instance opens its
 * screen by clicking its row in the home list, then plays and skips tracks, changes modes, shares,
 * opens info dialogs, sets sounds and resets cache progress. Setup routes bindService to real
 * AudioService and AudioCacheService instances and starts the StubServer class once. Robolectric
 * does not run started services by itself, so settle drains started-service intents by hand:
 * playlist managers get onHandleIntent, audio commands go to onStartCommand, and the rest are kept
 * in startedOthers. Each step that may start work calls settle before its checks.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens each audio screen that is in the build from the home screen, as a user would, and goes
 * through its jobs. Run some only with -Dscreens=Audio176953,Audio176954.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Each row holds the screen's simple class name and its index in Dashboard.SCREENS, which is
	 * clicked as its home list row; the screens property, a comma-separated list of names, narrows
	 * the set, and an empty value keeps all.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		String only = System.getProperty("screens", "");
		for (int i = 0; i < Dashboard.SCREENS.length; i++) {
			String name = Dashboard.SCREENS[i].getSimpleName();
			if (only.isEmpty() || Arrays.asList(only.split(",")).contains(name)) {
				screens.add(new Object[] { name, i });
			}
		}
		return screens;
	}

	private final String name;
	private final int row;
	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public ScreensTest(String name, int row) {
		this.name = name;
		this.row = row;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run inline on the calling thread, so background loads finish before the next
		// check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Mounted storage is the default for each test; the ringtone test removes it to reach its
		// error message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source reports a 3000 ms duration with no preparation delay, so the player can
		// prepare any track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Any bind to AudioService gets this instance's binder, so the screen and the test share
		// one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent()));
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// The cache service bind is matched on this exact intent and likewise hands the screen the
		// test's own instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
		// The server starts before the screen opens so any fetch made while opening can reach it.
		startStandIn();
		openFromHome();
	}

	/**
	 * Static so the start is tried once for all instances; it is set before the try, so a failed
	 * start is not retried.
	 */
	private static boolean standInStarted;

	/** Starts the stand-in for the remote servers (stubs/server) on the port the sample URLs name. */
	private static synchronized void startStandIn() throws Exception {
		if (standInStarted) return;
		standInStarted = true;
		// The server class is loaded by name and its main invoked reflectively with the port
		// argument 8089.
		try {
			Class.forName("StubServer").getMethod("main", String[].class).invoke(null, (Object) new String[] { "8089" });
		}
		catch (java.lang.reflect.InvocationTargetException e) {
			// the port is taken: the stand-in already runs on this machine
		}
	}

	/** Taps the screen's row on the home screen and starts the activity that the tap asks for. */
	private void openFromHome() throws Exception {
		// A new home activity on each call, since reopening happens after the previous screen is
		// destroyed.
		Activity home = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		// The click is recorded as a started activity rather than launched, so the test builds the
		// screen itself below.
		shadowOf(list).performItemClick(row);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The started class must be the package name plus the parameter's simple name, tying the
		// row index to the screen.
		assertEquals(app.getPackageName() + "." + name, intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Built from the recorded intent so the screen sees the extras the home screen sent; setup
		// brings it to its visible state.
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		settle();
	}

	/** Runs the main looper and hands the services the commands the screen started. */
	private void settle() throws Exception {
		// Up to five rounds, because a handled command can lead to more services being started
		// once the looper runs; a round that finds none ends early.
		for (int round = 0; round < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			boolean any = false;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				any = true;
				// Intents without an explicit component get an empty name and are kept as others.
				String type = started.getComponent() != null ? started.getComponent().getClassName() : "";
				if (type.endsWith("_PlaylistManager")) {
					Class<?> manager = Class.forName(type);
					// Each manager intent gets a new service built with that intent;
					// getDeclaredMethod finds onHandleIntent only if that exact class declares it,
					// and setAccessible lets the call reach it whatever its access.
					Object service = Robolectric.buildService(manager.asSubclass(android.app.Service.class), started).create().get();
					Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, started);
				}
				else if (type.equals(audioService.getClass().getName())) {
					// Audio commands go to the existing instance so state stays in the one bound
					// service, with flags 0 and start id 1 each time.
					audioService.onStartCommand(started, 0, 1);
				}
				else {
					// Any other started service is kept for the test to inspect.
					startedOthers.add(started);
				}
			}
			if (!any) break;
		}
		// A last idle runs the UI updates posted by the final round.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Filled by settle and cleared only by a test, so it grows across a test's calls.
	 */
	private final List<Intent> startedOthers = new ArrayList<>();

	/**
	 * Looks a string up by resource name at run time; an unknown name gives id 0, on which
	 * getString throws.
	 */
	private String string(String resName) {
		return app.getString(app.getResources().getIdentifier(resName, "string", app.getPackageName()));
	}

	/**
	 * Per-screen arrays are named after the screen's simple name plus the suffix, such as
	 * _track_titles.
	 */
	private String[] array(String suffix) {
		return app.getResources().getStringArray(
				app.getResources().getIdentifier(name + suffix, "array", app.getPackageName()));
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private AudioItem item(int position) {
		return ((AudioListAdapter) list().getAdapter()).getItem(position);
	}

	/**
	 * RecyclerView creates holders only in layout, so it is measured and laid out at 720 by 1280
	 * first; a position with no laid-out holder gives null and this throws.
	 */
	private View row(int position) {
		RecyclerView list = list();
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int viewId) throws Exception {
		screen.findViewById(viewId).performClick();
		settle();
	}

	/**
	 * The menu item's id is the row position and its group id the given group, the two values
	 * onContextItemSelected receives; settle then runs whatever it started.
	 */
	private boolean contextItem(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		boolean consumed = screen.onContextItemSelected(item);
		settle();
		return consumed;
	}

	/** The first row that is a file (asset or remote) when file is true, else the first live stream; -1 if none. */
	private int firstTrack(boolean file) {
		// With file true live streams are skipped and the row must be an asset or downloadable;
		// with file false only a live stream that is neither can match.
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			AudioItem item = item(i);
			if (item.type.isLiveStream() == file) continue;
			if (file == (item.isAsset() || item.isDownloadable())) return i;
		}
		return -1;
	}

	private String barTitle() {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void opensWithTitleTracksAndPlayerBarAndUpReturnsHome() throws Exception {
		// The title resource is named after the screen plus _activity_title.
		assertEquals(string(name + "_activity_title"), screen.getTitle().toString());
		RecyclerView list = list();
		assertTrue(list.getAdapter().getItemCount() > 0);
		String[] titles = array("_track_titles");
		String[] types = array("_track_types");
		if (!Arrays.asList(types).contains("podcast feed")) {
			// Without a feed, rows match the titles array one to one and row 0 shows the first
			// title.
			assertEquals(titles.length, list.getAdapter().getItemCount());
			assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		}
		else {
			// The feed is expanded by the screen's playlist manager into one row per episode.
			assertTrue(list.getAdapter().getItemCount() > titles.length);
		}
		assertNotNull(screen.findViewById(R.id.music_controls));
		assertNotNull(screen.findViewById(R.id.seekbar));

		// The action bar's home item must start Dashboard and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playsPausesStopsAndSkipsThroughTheService() throws Exception {
		int first = firstTrack(true);
		// Tapping the row sends the play command through the screen; settle delivers it to the
		// service.
		row(first).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
		assertTrue(AudioItem.areSame(item(first), audioService.getCurrentItem()));
		assertEquals(item(first).title, barTitle());
		// Passes if either pause is shown or play is hidden, whichever the bar uses to show
		// playing.
		assertTrue(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
				|| screen.findViewById(R.id.play).getVisibility() != View.VISIBLE);

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audioService.getState());

		if (list().getAdapter().getItemCount() > 1) {
			// Without repeat the last track has no next one: it goes back first.
			boolean last = first == list().getAdapter().getItemCount() - 1;
			click(last ? R.id.prev : R.id.next);
			assertFalse(AudioItem.areSame(item(first), audioService.getCurrentItem()));
			click(last ? R.id.next : R.id.prev);
			assertTrue(AudioItem.areSame(item(first), audioService.getCurrentItem()));
		}

		// The service's player field is reached from this package; its shadow lets the test set
		// the position.
		ShadowMediaPlayer player = shadowOf(audioService.mediaPlayer);
		player.setCurrentPosition(1500);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// 1500 ms plus the second played: the bar polls the service once a second.
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

		// Stop is an options menu item, not a bar button.
		shadowOf(screen).clickMenuItem(R.id.stop);
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
	}

	@Test
	public void shuffleAndRepeatFollowTheMenuAndAreKept() throws Exception {
		row(firstTrack(true)).performClick();
		settle();
		// The repeat indicator's filter before the change; only inequality is checked after, so
		// any change of the filter passes.
		android.graphics.ColorFilter repeatOff = ((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		settle();
		assertEquals(Playlist.PlaylistMode.SHUFFLE, audioService.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
		assertFalse(repeatOff.equals(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter()));

		// The reopened screen must show the modes chosen before this one was destroyed.
		controller.pause().stop().destroy();
		openFromHome();
		android.view.Menu menu = shadowOf(screen).getOptionsMenu();
		// Called by hand so the checked states are set from the current modes before they are
		// read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void sharesTheListeningText() throws Exception {
		row(firstTrack(true)).performClick();
		settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		String text = sharedText(shadowOf(screen).getNextStartedActivity());
		// listening_to formatted with an empty argument and trimmed gives the fixed start of the
		// shared text.
		assertTrue(text, text.startsWith(app.getString(R.string.listening_to, "").trim()));
		assertTrue(text, text.contains(item(firstTrack(true)).title));

		// The row menu entry in group 4 shares row 0 instead and must report itself handled.
		assertTrue(contextItem(4, 0));
		text = sharedText(shadowOf(screen).getNextStartedActivity());
		assertTrue(text, text.contains(item(0).title));
	}

	private static String sharedText(Intent intent) {
		// The share may be wrapped in a chooser, in which case the inner intent carries the text.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsTrackInfoAfterTheProgressDialog() throws Exception {
		int stream = firstTrack(false);
		// firstTrack gives -1 when the screen has no matching live stream, which skips the stream
		// part.
		if (stream != -1) {
			// A live stream's info is its status, read from the stand-in stream server.
			contextItem(6, stream);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
			// The status must start with the online string, so the stream server from setUp must
			// answer.
			assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
			// Robolectric prepares a managed dialog only when it creates it: a new screen shows the next.
			controller.pause().stop().destroy();
			openFromHome();
		}

		int first = firstTrack(true);
		contextItem(6, first);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		TextView title = (TextView) dialog.findViewById(R.id.title_text);
		assertNotNull("the track info dialog is shown", title);
		// startsWith allows text after the row's title in the dialog.
		assertTrue(title.getText().toString().startsWith(item(first).title));
	}

	@Test
	public void assetTrackInfoIsShownWhenTheScreenIsRecreatedWhileItLoads() throws Exception {
		int asset = 0;
		while (asset < list().getAdapter().getItemCount() && !item(asset).isAsset()) asset++;
		// Screens with no asset row return early and pass.
		if (asset == list().getAdapter().getItemCount()) return;
		String title = item(asset).title;
		RoboMenuItem trackInfo = new RoboMenuItem(asset);
		trackInfo.setGroupId(6);
		// The info is still being read when the screen is recreated; the new screen reads it again.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		screen.onContextItemSelected(trackInfo);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Id of the progress dialog shown while loading, shown again on the recreated screen.
		int progress = shadowOf(screen).getLastShownDialogId();
		// recreate replaces the activity, so the screen field is fetched again.
		controller.recreate();
		screen = controller.get();
		// Robolectric restores no managed dialog: its create and prepare are asked for here, before
		// a feed screen has loaded its playlist again.
		screen.showDialog(progress);
		settle();
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertNotNull("the track info dialog is shown", shown);
		assertTrue(shown.getText().toString().startsWith(title));
	}

	@Test
	public void setsSoundsThroughTheRingtoneServiceOrSaysWhy() throws Exception {
		// With storage access granted, the outcome turns on the write-settings grant alone.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int first = firstTrack(true);
		// Cleared so only intents from this menu choice are seen.
		startedOthers.clear();
		contextItem(2, first);
		Intent start = startedOthers.isEmpty() ? null : startedOthers.remove(0);
		if (start != null) {
			assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
			// The RINGTONE_TYPE extra equals the group id 2 passed to contextItem.
			assertEquals(2, start.getIntExtra("com.mivorio.dev627090.app651573.SetRingtoneService.RINGTONE_TYPE", 0));
		}
		else {
			// Without the write-settings grant the screen asks for it first.
			Dialog latest = ShadowDialog.getLatestDialog();
			assertNotNull(latest);
			assertTrue(latest.isShowing());
		}

		// With storage removed, the group 3 choice must toast the no-storage message naming the
		// alarm sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Reset so the latest toast is the one from this choice.
		ShadowToast.reset();
		contextItem(3, first);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowMenuOffersTheCacheItemsAndTheyReachTheCacheService() throws Exception {
		// The proxy passes each call to a support MenuBuilder that collects the items, except
		// ContextMenu's own methods, such as header setters, which just return the proxy so
		// chained calls work.
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(screen);
		((AudioListAdapter.TrackContextMenuListener) screen).onCreateTrackContextMenu(
				(ContextMenu) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)), 0);
		boolean reset = false;
		// The cache items count as offered if any item is in group 18.
		for (int i = 0; i < menu.size(); i++) reset |= menu.getItem(i).getGroupId() == 18;
		assertTrue("the row menu offers the cache items", reset);

		String uri = item(0).uri;
		// Seeds progress 1234 for row 0's uri so the reset has something to clear.
		cacheService.setProgress(uri, 1234);
		row(0).performClick();
		settle();
		assertTrue(contextItem(18, 0));
		// The group 18 choice on row 0 must be handled and reset that uri's progress to 0.
		assertEquals(0, cacheService.getItem(uri).progress);
	}
}
