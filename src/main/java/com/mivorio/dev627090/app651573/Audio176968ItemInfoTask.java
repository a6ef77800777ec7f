package com.mivorio.dev627090.app651573;

/**
 * Fallback that shows only the item's own title and description, with no lookup data.
 */
final class Audio176968ItemInfoTask implements Runnable {
    /**
     * Runnable to show the item's own info without track info
     */
    @Override
    public final void run()
    {
        AudioItem item=this.item;

        // Remove progress
        owner.removeDialog(3);

        // Reset track info to blank and prepare
        owner.hideProgressAction();
        // Here the prepare step runs before the fields are set, unlike the track info callback.
        owner.prepareTrackInfoDialog();

        // Show info for current audio
        owner.trackInfoTitle=item.title;
        // Artist, album, year and Shoutcast are set to empty strings, never null, because this
        // path has no lookup data.
        owner.trackInfoArtist="";
        owner.trackInfoAlbum="";
        owner.trackInfoYear="";
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        owner.updateTrackViews();
        // The flag is set before showDialog(2), the same order the track info listener uses.
        owner.showingTrackInfo=true;

        // Show dialog
        owner.showDialog(2);
    }

    // Enclosing activity and the item to show
    final Audio176968 owner;
    final AudioItem item;

    Audio176968ItemInfoTask(Audio176968 owner,AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
}
