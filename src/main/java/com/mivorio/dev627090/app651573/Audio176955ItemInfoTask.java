/*
 * Runnable that swaps the owner's progress dialog 3 for track dialog 2. It fills the track fields
 * from the item alone, with title and description kept and artist, album, year and shoutcast text
 * set to empty strings, refreshes the views, then flags the dialog as showing.
 */
package com.mivorio.dev627090.app651573;

final class Audio176955ItemInfoTask
    implements Runnable
{

    final AudioItem item;
    final Audio176955 owner;

    Audio176955ItemInfoTask(Audio176955 p_this, AudioItem p_audioItem)
    {
        owner = p_this;
        item = p_audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackFields();
        Audio176955.prepareTrackDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
