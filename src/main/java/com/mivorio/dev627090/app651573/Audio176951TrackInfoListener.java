/*
 * Completion callback for a track-info lookup on one AudioItem. It copies the item's title and
 * description into the owner, takes artist, album and genre from the TrackInfo or blanks them when
 * it is null, and always blanks the comment. It then swaps the owner's dialog 3 for dialog 2 after
 * refreshing the owner's track info.
 */
package com.mivorio.dev627090.app651573;

final class Audio176951TrackInfoListener implements TrackInfoListener
{
    final Audio176951 owner;
    final AudioItem item;

    Audio176951TrackInfoListener( Audio176951 owner, AudioItem item )
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        owner.removeDialog( 3 );
        Audio176951.cancelTrackInfoRequest( owner );
        owner.trackTitle = item.title;
        if ( trackInfo != null )
        {
            owner.trackArtist  = trackInfo.artist;
            owner.trackAlbum   = trackInfo.album;
            owner.trackGenre   = trackInfo.genre;
        }
        else
        {
            owner.trackArtist  = "";
            owner.trackAlbum   = "";
            owner.trackGenre   = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio176951.updateTrackInfo( owner );
        owner.showingTrackInfo = true;
        Audio176951.refreshTrackInfoDialog( owner );
        owner.showDialog( 2 );
    }
}
