/*
 * Receives a track-info lookup's result for one AudioItem and shows it on Audio176971. After
 * dialog 3 is removed and refresh progress is hidden, title and description come from the item,
 * and artist, album and year come from the result or are blank when it is null. The views update,
 * then showingTrackInfo is set and dialog 2 opens.
 */
package com.mivorio.dev627090.app651573;

final class Audio176971TrackInfoListener implements TrackInfoListener {

	final Audio176971 activity;
	final AudioItem item;

	@Override
	final public void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	Audio176971TrackInfoListener(Audio176971 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
		
	}
}
