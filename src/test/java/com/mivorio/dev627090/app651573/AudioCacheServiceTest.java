/*
 * Drives AudioCacheService under Robolectric against a local HTTP server whose paths give a full
 * track, a track paused halfway, an HTML page and a 404. The shadow application only records
 * startService calls, so each test pulls the next started intent and runs the downloader, loader
 * or saver itself. Results posted to the main looper reach the service only when the test idles
 * that looper, which waitFor does while it polls a record's state. The tests cover a download's
 * broadcasts and saved record, a delete outliving its service, a mid-download cancel and server
 * failures.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev627090.app651573.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Byte i holds i cast to a byte, a pattern repeating every 256 bytes, so a copy with lost,
	 * repeated or reordered chunks fails assertArrayEquals.
	 */
	private final byte[] audio = new byte[20000];
	/**
	 * Holds back the second half of /slow.mp3 until the test has sent its cancel; tearDown
	 * releases it so no handler thread waits out its 10 s.
	 */
	private final CountDownLatch cancelSent = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Application app;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/missing.mp3")) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				// /page.mp3 gets an HTML content type, and refusedPageOrMissingFileEndsInError
				// expects it to end in ERROR.
				exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
				exchange.sendResponseHeaders(200, 0);
				OutputStream out = exchange.getResponseBody();
				out.write(audio, 0, 10000);
				// The first 10000 bytes are flushed before any wait, so the client is already
				// reading, and in DOWNLOADING, when a cancel arrives.
				out.flush();
				if (path.equals("/slow.mp3")) {
					try {
						cancelSent.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				out.write(audio, 10000, 10000);
				out.close();
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		cancelSent.countDown();
		server.stop(0);
	}

	@Test
	public void downloadsTrackKeepsItsRecordInTheMapFileAndDeletesIt() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		// queueFile starts a loader or saver for this map file, which is run to completion before
		// any download starts.
		service.queueFile("Audio176953_cache.dat");
		runLoaderOrSaver();

		String url = base + "/track.mp3";
		// The download goes through onStartCommand like a real intent; the service in turn starts
		// FileDownloader, which startDownloader runs.
		controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 1);
		startDownloader();
		waitFor(service, url, CacheState.DOWNLOADED);

		List<String> states = new ArrayList<String>();
		boolean downloadedSent = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (AudioCacheService.ACTION_STATUS_CHANGE.equals(sent.getAction()) && url.equals(sent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
				states.add(sent.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
			downloadedSent |= AudioCacheService.ACTION_DOWNLOADED.equals(sent.getAction());
		}
		// Each status change for this URL is broadcast once, in this order.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
		assertTrue(downloadedSent);
		File file = new File(service.getFilePath(url));
		assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		service.setProgress(url, 4200);

		// Destroying the service starts the saver; a fresh service then loads the same map file,
		// and the record must come back with its state, path and progress 4200.
		controller.destroy();
		runLoaderOrSaver();
		ServiceController<AudioCacheService> reloaded = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService next = reloaded.get();
		next.queueFile("Audio176953_cache.dat");
		runLoaderOrSaver();
		CacheItem item = next.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(file.getPath(), item.filePath);
		assertEquals(4200, item.progress);

		reloaded.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
		// Deletion returns the record to READY rather than removing it.
		waitFor(next, url, CacheState.READY);
		assertFalse(file.exists());
		assertFalse(next.getItem(url).downloaded);
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedChangesNothing() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		String url = base + "/track.mp3";
		service.downloadAudio(url, false, false);
		startDownloader();
		waitFor(service, url, CacheState.DOWNLOADED);
		File file = new File(service.getFilePath(url));

		// The delete is started and the service destroyed before it finishes; the file must still
		// go, checked up to 1000 times at 10 ms.
		assertTrue(service.deleteAudio(url));
		controller.destroy();
		for (int i = 0; i < 1000 && file.exists(); i++) {
			Thread.sleep(10);
		}
		assertFalse(file.exists());
		// Runs what the delete posted to the main thread after destroy; the test fails if that
		// throws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = base + "/slow.mp3";
		service.downloadAudio(url, false, false);
		FileDownloader downloader = startDownloader();
		waitFor(service, url, CacheState.DOWNLOADING);

		service.cancelDownload(url);
		// cancelDownload starts FileDownloader again; that intent is handed to the running
		// downloader instance with a new start id so the cancel reaches the transfer in progress.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Only now is the server let go, so the downloader sees the cancel before the rest of the
		// body arrives.
		cancelSent.countDown();
		waitFor(service, url, CacheState.CANCELLED);
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(service.getItem(url).downloaded);
	}

	@Test
	public void refusedPageOrMissingFileEndsInError() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		for (String url : new String[] { base + "/page.mp3", base + "/missing.mp3" }) {
			service.downloadAudio(url, false, false);
			startDownloader();
			waitFor(service, url, CacheState.ERROR);
			assertFalse(new File(service.getFilePath(url)).exists());
			assertFalse(service.getItem(url).downloaded);
		}
	}

	private FileDownloader startDownloader() {
		// Asserts that the next recorded start is FileDownloader, then creates it and delivers the
		// intent with start id 1.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
	}

	private void runLoaderOrSaver() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName())) {
			// onHandleIntent is called on the test thread, so the load or save has finished on
			// return; idling afterwards delivers what it posted to the main thread.
			Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		} else {
			Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(AudioCacheService service, String url, CacheState state) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each round
		// because state changes arrive there.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (service.getItem(url).state == state) {
				return;
			}
			Thread.sleep(10);
		}
		fail(url + " stayed " + service.getItem(url).state + ", not " + state);
	}
}
