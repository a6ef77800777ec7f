package com.mivorio.dev627090.app651573;

/**
 * Runs when a track info lookup finishes. A null result still opens the dialog, with artist, album
 * and year left blank.
 */
final class Audio176968TrackInfoListener implements TrackInfoListener {
    /**
     * Callback - got track info
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        AudioItem item=this.item;

        // Dismiss progress
        owner.removeDialog(3);

        // Reset track info control to blank
        owner.hideProgressAction();

        // Show info for current audio
        owner.trackInfoTitle=item.title;
        if(info!=null) {
            // Values from info are copied as they are, so a null artist, album or year in info
            // stays null here.
            owner.trackInfoArtist=info.artist;
            owner.trackInfoAlbum=info.album;
            owner.trackInfoYear=info.year;
        } else {
            // Track info not found
            owner.trackInfoArtist="";
            owner.trackInfoAlbum="";
            owner.trackInfoYear="";
        }
        // Metadata lookups carry no Shoutcast data, so that text is cleared on both branches.
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        owner.updateTrackViews();
        // showingTrackInfo is set before the prepare and show calls below.
        owner.showingTrackInfo=true;

        // Prepare track info dialog
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }

    // Enclosing activity and the item this callback is for
    final Audio176968 owner;
    final AudioItem item;

    Audio176968TrackInfoListener(Audio176968 owner,AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
}
