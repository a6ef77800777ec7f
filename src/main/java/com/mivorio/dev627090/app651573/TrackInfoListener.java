package com.mivorio.dev627090.app651573;

/**
 * Receives the tags of a file on the UI thread; null when they could not be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
