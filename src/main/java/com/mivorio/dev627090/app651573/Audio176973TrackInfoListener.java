/*
 * Receives a track-info lookup's result for one AudioItem and shows it on Audio176973. Dialog 3 is
 * removed and refresh progress hidden first. Title and description then come from the item,
 * artist, album and year come from the result, and shoutcast text is cleared before the views
 * update and dialog 2 opens.
 */
package com.mivorio.dev627090.app651573;

final class Audio176973TrackInfoListener implements TrackInfoListener {

    final AudioItem item;

    final Audio176973 activity;
    
    Audio176973TrackInfoListener(final Audio176973 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        this.activity.hideRefreshProgress();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves empty strings, not null, in the artist, album and year fields.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackViews();
        activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
    
}
