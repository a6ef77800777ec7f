/*
 * Receives looked-up track info for one audio item, fills the activity's track fields from it and
 * shows the track-info dialog; the title and description always come from the item, not from the
 * lookup.
 */
package com.mivorio.dev627090.app651573;

final class TrackDetailsListener implements TrackInfoListener {
    TrackDetailsListener(Audio176962 parent, AudioItem item_) {
        activity = parent;
        item = item_;
	}

    final Audio176962 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (info != null) {
	        activity.trackInfoArtist = info.artist;
	        activity.trackInfoAlbum = info.album;
	        activity.trackInfoYear = info.year;
        }
        else {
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
}
