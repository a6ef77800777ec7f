package com.mivorio.dev627090.app651573;

/**
 * Artwork callback for a single item that hands the loaded artwork back to the owning screen.
 */
final class Audio176951ArtworkListener implements StreamInfoTask.Listener
{
    final Audio176951 owner;
    final AudioItem item;

    Audio176951ArtworkListener( Audio176951 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult( TrackInfo2 artResult )
    {
        owner.applyArtwork( item, artResult );
    }

    @Override
    public final void onStatus( String imgUrl, int requestCode )
    {
        switch ( requestCode )
        {
            // Only request codes -3 and -1 store the image URL; every other code leaves artworkUrl
            // as it was.
            case -3:
            case -1:
                owner.artworkUrl = imgUrl;
                break;
        }
    }
}
