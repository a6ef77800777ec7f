/*
 * Receives a track-info lookup's result for one AudioItem and shows it on Audio176965: title and
 * description come from the item, and artist, album and year come from the result or are blanked
 * when it is null. The shoutcast text is cleared before the views update and dialog 2 opens.
 */
package com.mivorio.dev627090.app651573;

final class Audio176965TrackInfoListener implements TrackInfoListener {
	final Audio176965 audio;
	final AudioItem item;
	Audio176965TrackInfoListener(Audio176965 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist =
			audio.trackInfoAlbum =
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
