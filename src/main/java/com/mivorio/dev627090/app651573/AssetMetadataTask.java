/*
 * Reads the metadata tags of an asset file through MediaMetadataRetriever and hands the resulting
 * TrackInfo to the listener in onPostExecute. The listener receives null when the descriptor
 * cannot be used as a data source.
 */
package com.mivorio.dev627090.app651573;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; the listener gets null when they cannot be read.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	TrackInfo load(AssetFileDescriptor afd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on success and on failure, so the retriever is released and the descriptor
			// closed once load has built its TrackInfo or given up.
			TrackInfo.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
