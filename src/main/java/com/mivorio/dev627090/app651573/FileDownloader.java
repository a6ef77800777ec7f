/*
 * Copies a URL into a file over HTTP on a single worker thread and broadcasts the outcome with
 * FROM_URI and TO_PATH. onStartCommand either flags a CANCEL or queues download(). download checks
 * the response status and the refused MIME types, then streams the body through copy(). copy polls
 * the cancelled flag between buffers. A partial file is deleted when the download is cancelled or
 * fails. currentUri and cancelled are volatile because the main thread writes them while the
 * worker reads them.
 */
package com.mivorio.dev627090.app651573;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as broadcasts. The CANCEL action stops the running
 * download of its FROM_URI.
 */
public class FileDownloader extends Service {

	private static final String ACTION_CANCEL = "com.mivorio.dev627090.app651573.FileDownloader.action.CANCEL";
	private static final String ACTION_DOWNLOADING = "com.mivorio.dev627090.app651573.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOADED = "com.mivorio.dev627090.app651573.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_CANCELLED = "com.mivorio.dev627090.app651573.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.mivorio.dev627090.app651573.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev627090.app651573.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev627090.app651573.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Having one thread makes queued downloads run one after another in arrival order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** The URI being downloaded now, and whether CANCEL asked to stop it. */
	private volatile String currentUri;
	private volatile boolean cancelled;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// A CANCEL is matched only against the running URI, so a CANCEL for a queued or
			// finished URI is dropped.
			if (from != null && from.equals(currentUri)) {
				cancelled = true;
			}
			return START_NOT_STICKY;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				download(intent);
				// stopSelf(startId) stops the service only when no later start command has
				// arrived.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	private void download(Intent intent) {
		final String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		final File file = new File(toPath);
		// Reset before currentUri is set, so an earlier cancel cannot stop this download.
		cancelled = false;
		currentUri = from;
		try {
			// An existing file without OVERWRITE skips the fetch and goes straight to DOWNLOADED,
			// with no DOWNLOADING broadcast.
			if (!file.exists() || intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
				HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
				try {
					String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
					if (accept != null) {
						connection.setRequestProperty("Accept", accept);
					}
					int code = connection.getResponseCode();
					// Any 2xx status passes: 206 gives 2 and passes, while 304 gives 3 and fails.
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code);
					}
					String type = connection.getContentType();
					ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
					// Parameters and case are stripped before the lookup: "Audio/MPEG; charset=x"
					// is looked up as "audio/mpeg".
					if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
						throw new IOException(type);
					}
					broadcast(ACTION_DOWNLOADING, from, toPath);
					// A cancelled copy deletes the partial file, and the return skips DOWNLOADED,
					// though disconnect and the clearing of currentUri still run.
					if (!copy(connection.getInputStream(), file)) {
						file.delete();
						broadcast(ACTION_CANCELLED, from, toPath);
						return;
					}
				} finally {
					connection.disconnect();
				}
			}
			Intent downloaded = broadcastIntent(ACTION_DOWNLOADED, from, toPath);
			// The AUTOPLAY flag of the request is passed through to the receiver.
			downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			sendBroadcast(downloaded);
		} catch (IOException e) {
			// This covers bad statuses, refused types and network errors.
			file.delete();
			Intent error = broadcastIntent(ACTION_ERROR, from, toPath);
			error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download_file, from, e.getMessage()));
			sendBroadcast(error);
		} finally {
			// Clearing currentUri lets a late CANCEL for this URI match nothing.
			currentUri = null;
		}
	}

	/** Copies the stream into the file; false when CANCEL stopped it. */
	private boolean copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				// The check runs after each read and before each write, so at most one buffer is
				// read past the cancel.
				if (cancelled) {
					return false;
				}
				out.write(buffer, 0, count);
			}
			// A cancel that arrives after the last read still reports the copy as cancelled.
			return !cancelled;
		} finally {
			out.close();
			in.close();
		}
	}

	private Intent broadcastIntent(String action, String from, String toPath) {
		Intent intent = new Intent(action);
		// Added so receivers that filter on the default category match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		return intent;
	}

	private void broadcast(String action, String from, String toPath) {
		sendBroadcast(broadcastIntent(action, from, toPath));
	}
}
