/*
 * Runnable that opens dialog 2 of Audio176973 for one AudioItem without fetched metadata. After
 * dialog 3 is removed and refresh progress is hidden, title and description come from the item,
 * artist, album, year and shoutcast text are blanked, and showingTrackInfo is set just before
 * showDialog.
 */
package com.mivorio.dev627090.app651573;

final class Audio176973ItemInfoTask implements Runnable {

    final AudioItem item;

    final Audio176973 activity;
    
    Audio176973ItemInfoTask(final Audio176973 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
}
