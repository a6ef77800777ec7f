/*
 * Runs two playlist manager services directly on a LOAD intent and checks the last broadcast each
 * sends for a failed load. One case writes no file at all; the other first writes text that is not
 * JSON into app-private storage. Because onHandleIntent is called directly on the test thread, the
 * broadcast is already recorded when it returns, and lastBroadcast reads it from Robolectric's
 * record.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The load slots of P79 (a missing file) and P76 (a file that can't be read) end in
 * PLAYLIST_NOT_LOADED, so the screen expands its feed instead of keeping an empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerLoadTest {

	/**
	 * Package prefix shared by the action, extra and broadcast names.
	 */
	private static final String P = "com.mivorio.dev627090.app651573.";

	/**
	 * Builds the LOAD action for manager Audio1769 plus the two given digits, e.g. "79" gives the
	 * Audio176979 action, with the file name as the FILENAME extra.
	 */
	private static Intent load(String number, String filename) {
		Intent intent = new Intent(P + "Audio1769" + number + ".PlaylistManager.action.LOAD");
		intent.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
		return intent;
	}

	/**
	 * Returns the newest broadcast; with none sent, get(-1) throws IndexOutOfBoundsException.
	 */
	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void missingFileIsNotFoundNotCancelled() {
		Audio176979_PlaylistManager manager = Robolectric.buildService(Audio176979_PlaylistManager.class).create().get();
		// No file of this name is written before the load.
		manager.onHandleIntent(load("79", "Audio176979_playlist.json"));

		Intent broadcast = lastBroadcast();
		assertEquals(P + "Audio176979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
		assertEquals("NOT_FOUND", broadcast.getStringExtra(P + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void unreadableFileIsNotLoadedNorFresh() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Writes bytes that are not JSON under the requested name, so the file exists but cannot
		// be parsed.
		FileOutputStream out = context.openFileOutput("Audio176976_playlist.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		Audio176976_PlaylistManager manager = Robolectric.buildService(Audio176976_PlaylistManager.class).create().get();
		manager.onHandleIntent(load("76", "Audio176976_playlist.json"));

		Intent broadcast = lastBroadcast();
		assertEquals(P + "Audio176976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", broadcast.getAction());
		// The status tells this case apart from the missing file: ERROR_LOADING, not NOT_FOUND.
		assertEquals("ERROR_LOADING", broadcast.getStringExtra(P + "PlaylistManager.extra.STATUS"));
	}
}
