/*
 * Runs SetRingtoneService under Robolectric by handing it intents directly, then reads back what
 * it broadcast, the default sound RingtoneManager reports and the MediaStore row behind that
 * sound. setUp builds one service per test. setSound drives it with an AudioItem, and
 * lastBroadcast reads the newest broadcast, so each check relies on setSound having just run.
 * Audio comes from the assets and from a local HTTP server, and failures are checked through the
 * ERROR action and its message extra.
 */
package com.mivorio.dev627090.app651573;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private Application app;
	private SetRingtoneService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Marks external storage as mounted, so the service runs with shared storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// create() only runs onCreate; the tests call onHandleIntent themselves, so the work ends
		// on the test thread before any assertion.
		service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
	}

	/**
	 * At least one broadcast must exist, since an empty list makes get(-1) throw.
	 */
	private Intent lastBroadcast() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		return intents.get(intents.size() - 1);
	}

	private void setSound(String uri, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// A URI starting with "http" becomes a REMOTE_FILE item and any other becomes an ASSET, so
		// "bell.ogg" comes from the assets and the server URL goes over the network.
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Bell", null,
				uri.startsWith("http") ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio176953");
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		service.onHandleIntent(intent);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 only at end of stream, and each partial read is appended by its count,
		// so a response that arrives in pieces still comes back whole.
		for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
			all.write(buffer, 0, count);
		}
		in.close();
		return all.toByteArray();
	}

	@Test
	public void anAssetIsCopiedAddedAndMadeTheDefaultSoundOfEachType() throws IOException {
		// The three arrays line up by index, so entry i gives one pass its folder, MediaStore flag
		// and ringtone type; i=1, for example, expects "Notifications/" and IS_NOTIFICATION set
		// for TYPE_NOTIFICATION.
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			setSound("bell.ogg", types[i]);

			assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast().getAction());
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, flags[i]}, null, null, null);
			assertTrue(row.moveToFirst());
			// RELATIVE_PATH ends with a slash, so the folder name is compared with "/" appended.
			assertEquals(folders[i] + "/", row.getString(0));
			assertEquals(1, row.getInt(1));
			row.close();
			// 7135 is the byte length the test expects for the asset bell.ogg, so a truncated or
			// padded copy fails.
			assertEquals(7135, readAll(app.getContentResolver().openInputStream(sound)).length);
		}
	}

	@Test
	public void aRemoteFileIsReadFromItsUrlAndAnUnreachableOneBroadcastsWhy() throws IOException {
		// Byte i holds i mod 256, so a lost, repeated or reordered chunk changes the array and
		// fails assertArrayEquals.
		byte[] audio = new byte[20000];
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which getAddress then reports for building the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/files/", exchange -> {
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/files/chime.ogg";
		setSound(url, RingtoneManager.TYPE_ALARM);
		// Stopping the server before the second request makes the same URL unreachable, so that
		// request must end in ERROR with a message instead of RINGTONE_SET.
		server.stop(0);

		assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast().getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertArrayEquals(audio, readAll(app.getContentResolver().openInputStream(sound)));

		setSound(url, RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, lastBroadcast().getAction());
		assertNotNull(lastBroadcast().getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void aMissingAssetBroadcastsError() {
		setSound("missing.ogg", RingtoneManager.TYPE_RINGTONE);

		assertEquals(SetRingtoneService.ERROR, lastBroadcast().getAction());
		assertTrue(lastBroadcast().hasExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}
}
