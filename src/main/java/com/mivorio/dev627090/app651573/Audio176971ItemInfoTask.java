package com.mivorio.dev627090.app651573;

final class Audio176971ItemInfoTask implements Runnable {

	final Audio176971 activity;
	final AudioItem item;

	@Override
	final public void run() {
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		// Here the fields are reset before they are filled in, while in Audio176971TrackInfoListener the reset
		// comes after the text update.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast become empty strings, so nothing from the previous
		// track remains in these fields.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio176971ItemInfoTask(Audio176971 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
}
