package com.mivorio.dev627090.app651573;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from scheme://host:port/7.html of its URL. A failure is
 * reported with onStatus(url, -1) for I/O or onStatus(url, -3) for a page that is not the status
 * line, and onResult then gets TrackInfo2.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2> {

	public interface Listener {
		void onResult(TrackInfo2 r);

		void onStatus(String url, int code);
	}

	private final Listener listener;
	private String url;
	/**
	 * load sets this on the worker thread, and onPostExecute reads it afterwards on the UI thread.
	 */
	private int status;

	public StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	TrackInfo2 load(String streamUrl) {
		url = streamUrl;
		String html;
		try {
			URL stream = new URL(streamUrl);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
					stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Servers of this kind send the stream itself to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				html = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// This includes an error reply, because getInputStream throws for it.
			status = -1;
			return null;
		}
		TrackInfo2 info = TrackInfo2.parse(html);
		if (info == null) {
			status = -3;
		}
		return info;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		// A status is reported only on failure. onResult always fires, with the shared empty value
		// in place of null.
		if (info == null) {
			listener.onStatus(url, status);
		}
		listener.onResult(info != null ? info : TrackInfo2.empty());
	}
}
