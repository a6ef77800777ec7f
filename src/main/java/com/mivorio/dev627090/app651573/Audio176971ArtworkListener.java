package com.mivorio.dev627090.app651573;

final class Audio176971ArtworkListener implements StreamInfoTask.Listener {

	final /* synthetic */ Audio176971 this$0;
	final /* synthetic */ AudioItem val$a;

	@Override
	final public void onResult(final TrackInfo2 track) {
		// We have the track info.
		this$0.showTrackInfo(val$a, track);
	}

	@Override
	final public void onStatus(final String html, final int errorCode) {
		// keep the returned page for these error codes
		switch (errorCode) {
		// Only error codes -3 and -1 keep the returned page in lastErrorHtml. Other codes leave
		// the previous value unchanged.
		case -3:
		case -1:
			this$0.lastErrorHtml = html;
			break;
		}
	}

	Audio176971ArtworkListener(Audio176971 this$1, AudioItem audioItem) {
		this$0 = this$1;
		val$a = audioItem;
	}
}
