/*
 * Runnable that shows the Audio176981 track-info dialog, id 2, for an item using only playlist
 * data. It removes progress dialog 3, resets the fields, and takes title and description from the
 * item. Artist, album, year and stream text are left blank, and the info is marked as showing.
 */
package com.mivorio.dev627090.app651573;

final class Audio176981ItemInfoTask
        implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        Audio176981.updateTrackInfoPlaylistLayout(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio176981.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio176981ItemInfoTask(Audio176981 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    final Audio176981 outer;
    final AudioItem item;
}
