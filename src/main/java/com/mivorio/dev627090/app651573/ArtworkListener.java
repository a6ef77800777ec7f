/*
 * Callback for one audio item that hands a track-info result to the activity and, for status codes
 * -3 and -1 only, stores the status message as the activity's lastBadHtml.
 */
package com.mivorio.dev627090.app651573;

final class ArtworkListener implements StreamInfoTask.Listener {
    final Audio176962 activity;
    final AudioItem item;
    
    ArtworkListener(Audio176962 parent, AudioItem item_) {
        super();
        this.activity = parent;
        this.item = item_;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		activity.showTrackInfo(item, info); 
	}

	@Override
	public final void onStatus(String error, int badness) {
		switch (badness)
		{
			case -3:
			case -1:
        		activity.lastBadHtml = error;
        		break;		
		}
	}
}
