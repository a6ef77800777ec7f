/*
 * Relays StreamInfoTask.Listener callbacks for one AudioItem to Audio176965: a result goes to
 * showTrackInfo with that item, and codes -3 and -1 store the reported string in lastBadHtml.
 */
package com.mivorio.dev627090.app651573;

final class Audio176965ArtworkListener implements StreamInfoTask.Listener {
	final Audio176965 audio;
	final AudioItem item;
	Audio176965ArtworkListener(Audio176965 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onStatus(String url, int code) {
		switch (code) {
		case -3:
		case -1:
			// Remember the text reported with these statuses.
			audio.lastBadHtml = url;
			break;
		}
	}

}
