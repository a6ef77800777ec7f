/*
 * When run, closes dialog 3 and the refresh progress, fills the track-info fields from the
 * AudioItem alone, refreshes the views, and shows dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoFallback implements Runnable {
	final Audio176982 audio;
	final AudioItem item;
	TrackInfoFallback(Audio176982 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked, so values from an earlier track are not
		// shown.
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
