package com.mivorio.dev627090.app651573;

/**
 * Bound to one activity and item. onResult always shows the result for the item given at
 * construction.
 */
final class Audio176971ArtworkListener implements StreamInfoTask.Listener {

	final Audio176971 activity;
	final AudioItem item;

	@Override
	final public void onResult(final TrackInfo2 track) {
		// We have the track info.
		activity.showTrackInfo(item, track);
	}

	@Override
	final public void onStatus(final String html, final int errorCode) {
		// keep the returned page for these error codes
		switch (errorCode) {
		// Only error codes -3 and -1 keep the returned page in lastErrorHtml. Other codes leave
		// the previous value unchanged.
		case -3:
		case -1:
			activity.lastErrorHtml = html;
			break;
		}
	}

	Audio176971ArtworkListener(Audio176971 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}
}
