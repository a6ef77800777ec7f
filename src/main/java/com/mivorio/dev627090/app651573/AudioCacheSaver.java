/*
 * Turns a cache map received in an intent into one JSON object, with one record per map key
 * holding the item's state name, downloaded flag, file path, file name and progress. It writes
 * that object as UTF-8 to a private app file named by the intent, then broadcasts the file name
 * back in a single reply whose action tells the outcome.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map of the intent to the app's file EXTRA_FILENAME as JSON and reports SAVED
 * or ERROR as a broadcast.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev627090.app651573.extra.AUDIO_CACHE");
		// The reply is built before any work so that both outcomes carry the same file name; on
		// failure only its action is changed.
		Intent reply = new Intent("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.SAVED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject record = new JSONObject();
				record.put("state", item.state.name());
				record.put("downloaded", item.downloaded);
				record.put("filePath", item.filePath);
				record.put("fileName", item.fileName);
				record.put("progress", item.progress);
				json.put(entry.getKey(), record);
			}
			// MODE_PRIVATE replaces any earlier content of the file, so each save holds only the
			// map that was passed in.
			OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			reply.setAction("com.mivorio.dev627090.app651573.AudioCacheSaver.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}
}
