/*
 * Passes artwork results from a StreamInfoTask to the Audio176982 screen for one AudioItem, and
 * keeps the text from certain status reports.
 */
package com.mivorio.dev627090.app651573;

final class TrackArtworkListener implements StreamInfoTask.Listener {
	final Audio176982 audio;
	final AudioItem item;
	TrackArtworkListener(Audio176982 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo2 artwork) {
		audio.showTrackInfo(item, artwork);
	}
	@Override
	public final void onStatus(String result, int status) {
		switch(status) {
			// Statuses -3 and -1 store the result text in audio.lastHtml; every other status is
			// ignored.
			case -3:
			case -1:
				audio.lastHtml = result;
				break;
			default: break;
		}
	}
}
