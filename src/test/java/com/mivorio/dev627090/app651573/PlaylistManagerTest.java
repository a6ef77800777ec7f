/*
 * Robolectric tests that call two playlist manager services directly through onHandleIntent and
 * onStartCommand. A local HttpServer serves a fixed RSS feed for these tests. setUp starts the
 * server on a free port and installs a fresh static current playlist, and manager() builds the
 * service with Resources whose string arrays the test controls. Results are read from three
 * places: broadcasts recorded by the shadow application, the status from readStatus, and the
 * static current playlist. The requested and release latches let a test hold the feed response
 * open so a cancel can arrive mid-expand.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen 65's playlist manager expands its podcast feed, served here on localhost, then saves,
 * loads, reports errors and cancels; screen 59's lets a save finish when a cancel arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix for action names ("action.") and broadcast names ("broadcast."); EXTRA below is the
	 * prefix for every extra key.
	 */
	private static final String P = "com.mivorio.dev627090.app651573.Audio176965.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev627090.app651573.PlaylistManager.extra.";
	private static final String FILE = "Audio176965_playlist.json";
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Sound of the day</title><link>http://localhost/sounds</link>"
			+ "<description>One sound per episode.</description><copyright>CC0</copyright>"
			+ "<managingEditor>editor@localhost</managingEditor><itunes:author>Mivorio</itunes:author>"
			+ "<image><title>Logo</title><url>http://localhost/logo.png</url></image>"
			+ "<item><title>Rain</title><description>Episode 1</description>"
			+ "<enclosure url=\"http://localhost/files/rain.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
			+ "<item><title>Wind</title><description><![CDATA[Episode <b>2</b>]]></description>"
			+ "<enclosure url=\"http://localhost/files/wind.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down as soon as the handler receives a request, so a test can tell the expand has
	 * reached the network.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Starts with a count of zero, so the handler's await returns at once; the cancel test swaps
	 * in a count of one before starting. It is volatile because the server thread reads it.
	 */
	private volatile CountDownLatch release = new CountDownLatch(0);
	private HttpServer server;
	private String feedUrl;
	private Audio176965_PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; feedUrl reads the real one back once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/podcast.xml", exchange -> {
			requested.countDown();
			try {
				// The timed wait keeps a held request from blocking forever; the feed is sent
				// whether the wait ends by release or timeout.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag the catch cleared, then still answers the request.
				Thread.currentThread().interrupt();
			}
			byte[] body = FEED.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		feedUrl = "http://localhost:" + server.getAddress().getPort() + "/podcast.xml";
		// The current playlist is static, so each test starts from this empty one; the cancel test
		// relies on it still being here afterwards.
		Audio176965_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistBuilder("Audio176965/playlist_651573_627090_176965", "Audio 65").build());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The manager with the screen's four arrays: the feed and one asset. */
	private Audio176965_PlaylistManager manager(final String feed) {
		Resources base = app.getResources();
		// getStringArray maps ids 1, 2 and 3 to the files, titles and descriptions that expand()
		// names, and any other id, such as 4, to the track types. Position 0 is the feed and
		// position 1 is an asset.
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				switch (id) {
				case 1: return new String[] {feed, "radio.ogg"};
				case 2: return new String[] {"Sound of the day", "Corner intro"};
				case 3: return new String[] {"A podcast", "Four rising notes."};
				default: return new String[] {"Podcast Feed", "asset"};
				}
			}
		};
		// create() runs the service's onCreate. The anonymous subclass makes the service see the
		// fake Resources, and the instance is kept in the field for later intents.
		manager = ServiceController.of(new Audio176965_PlaylistManager() {
			@Override
			public Resources getResources() {
				return resources;
			}
		}, null).create().get();
		return manager;
	}

	private static Intent expand() {
		// SAVE_AFTER_EXPANDING makes this single intent both expand and then save to FILE.
		return new Intent(P + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Throws if nothing has been broadcast yet, since get(-1) is out of range.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * True if any broadcast so far had this action, whatever came after it.
	 */
	private boolean broadcast(String name) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((P + "broadcast." + name).equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void expandsTheFeedSavesItAndLoadsItWhileFresh() throws Exception {
		manager(feedUrl).onHandleIntent(expand());

		assertTrue(broadcast("PLAYLIST_EXPANDED"));
		assertTrue(broadcast("PLAYLIST_SAVED"));
		assertEquals(PlaylistStatus.SAVED, Audio176965_PlaylistManager.readStatus(app));
		assertTrue(new File(app.getFilesDir(), FILE).exists());
		Playlist expanded = Audio176965_PlaylistManager.getCurrentPlaylist();
		// The two feed episodes come first, at 0 and 1, and the asset is at 2.
		assertEquals(3, expanded.size());
		assertEquals("http://localhost/files/rain.ogg", expanded.getItem(0).uri);
		assertEquals("Wind", expanded.getItem(1).title);
		// The CDATA section keeps the markup as literal text.
		assertEquals("Episode <b>2</b>", expanded.getItem(1).description);
		assertTrue(expanded.getItem(1).isDownloadable());
		assertTrue(expanded.getItem(2).isAsset());
		assertEquals("Sound of the day", expanded.title);
		assertEquals("Mivorio", expanded.author);
		assertEquals("http://localhost/sounds", expanded.link);
		assertEquals("CC0", expanded.copyright);
		assertEquals("Audio176965", expanded.folder);

		// Clearing the static playlist ensures the LOAD result comes from the saved file.
		Audio176965_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(P + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio176965_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertTrue(loaded.getItem(1).isSameAs(expanded.getItem(1)));
		assertTrue(loaded.isSamePlaylist(expanded));
		assertEquals("Mivorio", loaded.author);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age below, so the load reports
		// STALE.
		Thread.sleep(5);
		manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void savingNothingAndAnUnreachableFeedReportErrors() {
		// With the server stopped the connection fails, so the expand ends in ERROR_EXPANDING.
		server.stop(0);
		manager(feedUrl).onHandleIntent(expand());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio176965_PlaylistManager.readStatus(app));
		assertEquals(P + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		Audio176965_PlaylistManager.setCurrentPlaylist(null);
		// Saving with no current playlist reports ERROR_SAVING and writes no file.
		manager.onHandleIntent(new Intent(P + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio176965_PlaylistManager.readStatus(app));
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception {
		// With a count of one, the handler blocks until the test releases it.
		release = new CountDownLatch(1);
		final Audio176965_PlaylistManager service = manager(feedUrl);
		// The expand runs on its own thread because onHandleIntent blocks while the feed response
		// is held.
		Thread worker = new Thread(() -> service.onHandleIntent(expand()));
		worker.start();
		// Waiting for the request ensures the cancel lands while the expand is in progress, not
		// before it.
		assertTrue(requested.await(10, TimeUnit.SECONDS));

		// The cancel comes in through onStartCommand on the test thread, as a start request would
		// while the worker is busy.
		service.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
		// Only now does the feed reply, so the worker receives the download after the cancel.
		release.countDown();
		worker.join(10000);

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio176965_PlaylistManager.readStatus(app));
		assertFalse(broadcast("PLAYLIST_EXPANDED"));
		assertTrue(broadcast("ERROR"));
		// The playlist is still the empty one from setUp; getItem returns null for a missing index
		// here.
		assertNull(Audio176965_PlaylistManager.getCurrentPlaylist().getItem(0));
	}

	@Test
	public void aCancelDuringASaveLetsTheSaveFinish() throws Exception {
		final String p = "com.mivorio.dev627090.app651573.Audio176959.PlaylistManager.";
		final Audio176959_PlaylistManager service = ServiceController.of(new Audio176959_PlaylistManager(), null).create().get();
		Playlist playlist = new Playlist.PlaylistBuilder("Audio176959/playlist_651573_627090_176959", "Audio 59").build();
		// Reflection replaces the private item list with one whose iterator sends the cancel.
		Field items = Playlist.class.getDeclaredField("items");
		items.setAccessible(true);
		// The cancel arrives while the save is writing out the tracks.
		items.set(playlist, new ArrayList<AudioItem>() {
			@Override
			public Iterator<AudioItem> iterator() {
				// The list is empty, so iterating adds no tracks; its only effect is to deliver
				// the cancel.
				service.onStartCommand(new Intent(p + "action.CANCEL"), 0, 1);
				return super.iterator();
			}
		});
		Audio176959_PlaylistManager.setCurrentPlaylist(playlist);
		// The intent uses this screen's action prefix but the shared EXTRA prefix for the file
		// name.
		service.onHandleIntent(new Intent(p + "action.SAVE").putExtra(EXTRA + "FILENAME", "Audio176959_playlist.json"));
		Audio176959_PlaylistManager.setCurrentPlaylist(null);

		// The status is SAVED, not a cancelled status, and the file exists.
		assertEquals(PlaylistStatus.SAVED, Audio176959_PlaylistManager.readStatus(app));
		assertTrue(new File(app.getFilesDir(), "Audio176959_playlist.json").exists());
	}
}
