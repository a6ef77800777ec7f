package com.mivorio.dev627090.app651573;

final class Audio176971TrackInfoListener implements TrackInfoListener {

	final /* synthetic */ Audio176971 this$0;
	final /* synthetic */ AudioItem val$a;

	@Override
	final public void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		this$0.trackInfoTitle = val$a.title;
		// A null trackInfo still shows the dialog, using the item's own title and description with
		// empty artist, album and year.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

	Audio176971TrackInfoListener(Audio176971 this$1, AudioItem audioItem) {
		this$0 = this$1;
		val$a = audioItem;
		
	}
}
