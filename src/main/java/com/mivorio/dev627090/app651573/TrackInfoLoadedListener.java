/*
 * Receives fetched track info and moves the activity from dialog 3 to dialog 2. Title and
 * description come from the list item, while artist, album and year come from the result. Unlike
 * the fallback task, prepareTrackInfoDialog runs after the fields and views are set.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio176959 activity;
    final AudioItem listItem;
    
    TrackInfoLoadedListener(final Audio176959 activity, final AudioItem listItem) {
        this.activity = activity;
        this.listItem = listItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.hideProgressIndicator();
        this.activity.trackInfoTitle = this.listItem.title;
        // A null result still opens the dialog, just with artist, album and year blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            final String s = "";
            this.activity.trackInfoArtist = s;
            this.activity.trackInfoAlbum = s;
            this.activity.trackInfoYear = s;
        }
        // Shoutcast is blanked whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.listItem.description;
        this.activity.updateTrackViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
