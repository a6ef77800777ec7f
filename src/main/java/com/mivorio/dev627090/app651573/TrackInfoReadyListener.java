/*
 * Takes a TrackInfo lookup result, copies the AudioItem's title and description plus any artist,
 * album and year into the Audio176982 screen, and then shows dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio176982 audio;
	final AudioItem item;
	TrackInfoReadyListener(Audio176982 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// track.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		// Runs after the fields and views are updated and before showDialog(2).
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
