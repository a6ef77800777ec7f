/*
 * Loads the audio cache records in a background worker and reports the result by broadcast.
 * onHandleIntent takes the file name from the request, calls load, and sends one reply whose
 * action is LOADED (carrying the map) or ERROR. load reads the whole file into memory, parses it
 * as one JSON object, and turns each member into a CacheItem under the same key.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache map from the app's file EXTRA_FILENAME (JSON, as AudioCacheSaver writes it) and
 * sends it back in a LOADED broadcast. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent reply = new Intent();
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed in both the LOADED and ERROR replies so the receiver can match
		// the reply to its request.
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		try {
			// load runs before the action is set, so if it throws, the reply carries no map and
			// the action becomes ERROR.
			reply.putExtra("com.mivorio.dev627090.app651573.extra.AUDIO_CACHE", load(fileName));
			reply.setAction("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			reply.setAction("com.mivorio.dev627090.app651573.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(reply);
	}

	private AudioCacheMap load(String fileName) throws IOException, JSONException {
		AudioCacheMap map = new AudioCacheMap();
		InputStream in;
		try {
			in = openFileInput(fileName);
		} catch (FileNotFoundException e) {
			// A missing file is not an error: the caller gets an empty map and a LOADED broadcast.
			return map;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			// The stream is closed even when a read fails; the IOException still propagates and
			// produces ERROR.
			in.close();
		}
		// Bytes are decoded only after the whole file is read, so a multi-byte character split
		// across two 8192-byte reads stays intact.
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// A member that is not an object, or a record missing any field, throws JSONException
			// and fails the whole load.
			JSONObject record = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheState.valueOf(record.getString("state"));
			item.downloaded = record.getBoolean("downloaded");
			item.filePath = record.getString("filePath");
			item.fileName = record.getString("fileName");
			item.progress = record.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}
}
