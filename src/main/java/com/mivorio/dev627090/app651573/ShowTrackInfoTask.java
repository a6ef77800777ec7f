/*
 * Runnable that shows the track-info dialog for one audio item using only the item's own title and
 * description, with the artist, album, year and shoutcast fields cleared, after removing dialog 3
 * and hiding the refresh progress.
 */
package com.mivorio.dev627090.app651573;

final class ShowTrackInfoTask implements Runnable {
    ShowTrackInfoTask(Audio176962 parent, AudioItem item_) {
        activity = parent;
        item = item_;
	}

    final Audio176962 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshProgress();
        activity.prepareTrackInfoDialog();
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
