/*
 * Posted as a Runnable, so the dialog work happens wherever it is run; it clears artist, album,
 * year and shoutcast, so no values from an earlier lookup remain.
 */
package com.mivorio.dev627090.app651573;

// Shows the track info dialog with only the item's own title and description.
final class Audio176961ShowInfoRunnable implements Runnable {

    final Audio176961 owner;
    final AudioItem item;

    Audio176961ShowInfoRunnable(final Audio176961 owner, final AudioItem forItem) {
        this.owner = owner;
        item = forItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        // The dialog is prepared before the fields are filled, the reverse of the order in
        // Audio176961TrackInfoListener.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
