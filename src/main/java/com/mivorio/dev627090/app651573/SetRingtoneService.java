/*
 * Runs each request on the IntentService worker thread. It maps the RingtoneManager type to a
 * shared folder and a MediaStore flag column, opens the track with openTrack, finds or creates the
 * MediaStore row and sets that row's URI as the default for the type. From API 29 the bytes are
 * written through the resolver into the row after the row exists. Below API 29 they are copied to
 * a real file first and the row records its path. Every outcome goes out through newBroadcast,
 * which tags the intent with the requested type and limits it to this app.
 */
package com.mivorio.dev627090.app651573;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the shared
 * folder of that kind, adds it to the MediaStore flagged as that kind and sets it as the default.
 * Broadcasts RINGTONE_SET when done, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev627090.app651573.SetRingtoneService.";
	/**
	 * AUDIO_ITEM carries the parcelable AudioItem, AUDIO_FOLDER an optional asset subfolder, and
	 * RINGTONE_TYPE one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; the
	 * type is echoed on both result broadcasts.
	 */
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	/**
	 * ERROR broadcasts also carry the reason under AudioService.EXTRA_ERROR_MESSAGE.
	 */
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		// The name is given to the worker thread; requests queue up and run one at a time.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may hand over a null intent; with nothing to read, no broadcast is sent.
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra reads as 0, which is none of the three RingtoneManager constants
		// (1, 2, 4), so it ends in the default branch.
		int type = intent.getIntExtra(RINGTONE_TYPE, 0);

		String directory;
		String kindColumn;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				kindColumn = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				// The type is checked before the item, so a bad type is reported even when the
				// track is also missing.
				sendError(type, getString(R.string.ringtone_error_type, type));
				return;
		}
		if (item == null || item.uri == null) {
			sendError(type, getString(R.string.no_track));
			return;
		}

		try {
			InputStream in = openTrack(item, folder);
			// Takes the text after the last '/', e.g. "sounds/bell.ogg" gives "bell.ogg"; with no
			// '/' lastIndexOf is -1 and the whole URI is kept.
			String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			String title = item.title != null ? item.title : fileName;
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// All four kind flags are written as false before the chosen one is set true, so a
			// reused row flagged as another kind loses that flag.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			values.put(kindColumn, true);

			String selection;
			String[] selectionArgs;
			File file = null;
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the MediaStore writes the copy into the shared folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				// The trailing '/' is part of the stored path, so the lookup below compares
				// exactly the same string.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
				selectionArgs = new String[] { fileName, directory + "/" };
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// openTrack has already opened the source, so it is closed here; copy, which would
				// close it, is not reached.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					in.close();
					throw new IOException(getString(R.string.ringtone_error_folder, dir.getPath()));
				}
				file = new File(dir, fileName);
				// copy closes both streams, so in is spent after this; the later copy into the
				// resolver runs only when file is null.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// file.length() is read after copy, so it is the full copied size.
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				selection = MediaStore.MediaColumns.DATA + "=?";
				selectionArgs = new String[] { file.getAbsolutePath() };
			}

			// A copy set before is updated in place; a new one is added.
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ContentResolver resolver = getContentResolver();
			Uri soundUri = null;
			Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);
			if (cursor != null) {
				try {
					// Only the first matching row is reused.
					if (cursor.moveToFirst()) {
						soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					}
				} finally {
					cursor.close();
				}
			}
			if (soundUri != null) {
				resolver.update(soundUri, values, null, null);
			} else {
				soundUri = resolver.insert(contentUri, values);
			}
			if (soundUri == null) {
				in.close();
				throw new IOException(getString(R.string.ringtone_error_media_store, title));
			}
			// file is null only on the API 29 path, where the row now exists and its output stream
			// receives the bytes; below API 29 they were already copied.
			if (file == null) {
				OutputStream out = resolver.openOutputStream(soundUri);
				if (out == null) {
					in.close();
					throw new IOException(getString(R.string.ringtone_error_media_store, title));
				}
				copy(in, out);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		} catch (IOException e) {
			sendError(type, e.getMessage());
			return;
		} catch (SecurityException e) {
			sendError(type, e.getMessage());
			return;
		}
		// Sent only when every step above completed.
		sendBroadcast(newBroadcast(RINGTONE_SET, type));
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		if (item.hasShareableUri()) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
	}

	/**
	 * Copies in 8 KB chunks until read returns -1 and closes both streams in finally, whether or
	 * not the copy fails.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void sendError(int type, String message) {
		sendBroadcast(newBroadcast(ERROR, type).putExtra(AudioService.EXTRA_ERROR_MESSAGE, message));
	}

	/**
	 * setPackage limits delivery to this app's receivers; the type extra tells them which kind of
	 * sound the result is for.
	 */
	private Intent newBroadcast(String action, int type) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(RINGTONE_TYPE, type);
		return intent;
	}
}
