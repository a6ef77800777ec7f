/*
 * Receives a metadata lookup's TrackInfo for one AudioItem, removes progress dialog 3, copies the
 * result into the Audio176981 screen's track-info fields and then shows dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class Audio176981TrackInfoListener
        implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and with
        // blank artist, album and year.
        if(ti != null)
        {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio176981.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio176981.updateTrackInfoPlaylistLayout(outer);
        outer.showDialog(2);
    }

    Audio176981TrackInfoListener(Audio176981 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    final Audio176981 outer;
    final AudioItem item;
}
