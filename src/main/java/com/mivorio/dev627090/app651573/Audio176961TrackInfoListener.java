/*
 * Fills the owner's track fields from a lookup result and opens dialog 2; a null result leaves
 * artist, album and year empty instead of failing.
 */
package com.mivorio.dev627090.app651573;

// Shows the track info dialog once the track info for an item has been looked up.
final class Audio176961TrackInfoListener implements TrackInfoListener {

    final Audio176961 owner;
    final AudioItem item;

    Audio176961TrackInfoListener(final Audio176961 owner, final AudioItem forItem) {
        this.owner = owner;
        item = forItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, since this listener has no value to put there.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared only after the views are updated with the new fields.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
