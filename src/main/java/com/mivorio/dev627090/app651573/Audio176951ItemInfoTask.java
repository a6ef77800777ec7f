/*
 * Runnable that closes dialog 3, cancels any pending track info request, fills the owner's track
 * fields from the item alone, then opens dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class Audio176951ItemInfoTask implements Runnable
{
    final Audio176951 owner;
    final AudioItem item;

    Audio176951ItemInfoTask( Audio176951 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Audio176951.cancelTrackInfoRequest( owner );
        Audio176951.refreshTrackInfoDialog( owner );
        // Only title and description come from the item; the other fields are blanked so values
        // from an earlier track cannot remain.
        owner.trackTitle       = item.title;
        owner.trackArtist      = "";
        owner.trackAlbum       = "";
        owner.trackGenre       = "";
        owner.trackComment     = "";
        owner.trackDescription = item.description;
        Audio176951.updateTrackInfo( owner );
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
