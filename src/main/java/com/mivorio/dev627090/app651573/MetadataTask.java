package com.mivorio.dev627090.app651573;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file from its path or URL; the listener gets null when they cannot be read.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public MetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	TrackInfo load(String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Remote URLs take the overload with a header map; a local path uses the plain one.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
