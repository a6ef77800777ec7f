package com.mivorio.dev627090.app651573;

final class Audio176971ItemInfoTask implements Runnable {

	final /* synthetic */ Audio176971 this$0;
	final /* synthetic */ AudioItem val$a;

	@Override
	final public void run() {
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		// Here the fields are reset before they are filled in, while in Audio176971TrackInfoListener the reset
		// comes after the text update.
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio176971ItemInfoTask(Audio176971 this$1, AudioItem audioItem) {
		this$0 = this$1;
		val$a = audioItem;
	}
}
