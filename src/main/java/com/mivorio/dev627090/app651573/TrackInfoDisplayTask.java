/*
 * A Runnable that opens dialog 2 for one AudioItem showing only its title and description, with
 * artist, album, year and shoutcast blank. Unlike TrackInfoDialogListener, it calls
 * prepareTrackInfoDialog before setting the fields.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoDisplayTask implements Runnable
{
    final Audio176966 audio;
    final AudioItem item;

    TrackInfoDisplayTask(Audio176966 audio176966Parent, AudioItem item)
    {
        this.audio = audio176966Parent;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.hideRefreshSpinner();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
