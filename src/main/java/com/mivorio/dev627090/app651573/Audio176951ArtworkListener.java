package com.mivorio.dev627090.app651573;

/**
 * Artwork callback for a single item that hands the loaded artwork back to the owning screen.
 */
final class Audio176951ArtworkListener implements StreamInfoTask.Listener
{
    /**
     * Both fields are final, so each listener always reports for the item it was created with.
     */
    final Audio176951 owner;
    final AudioItem item;

    Audio176951ArtworkListener( Audio176951 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult( TrackInfo2 streamInfo )
    {
        owner.showTrackInfo( item, streamInfo );
    }

    @Override
    public final void onStatus( String streamUrl, int status )
    {
        switch ( status )
        {
            // Only statuses -3 and -1 store the stream URL; every other status leaves lastBadHtml
            // as it was.
            case -3:
            case -1:
                // This overwrites any earlier value, so only the most recent failing URL is kept.
                owner.lastBadHtml = streamUrl;
                break;
        }
    }
}
