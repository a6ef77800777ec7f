/*
 * Receives the TrackInfo lookup result for one AudioItem and shows it on the owning Audio171966's
 * track info screen. It removes dialog 3 and the refresh spinner, fills the trackInfo fields from
 * the item and the result (blank strings when the result is null), refreshes the track views,
 * prepares the dialog and shows dialog 2. The shoutcast field is cleared whatever the result.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoDialogListener implements TrackInfoListener
{
    final Audio176966 audio;
    final AudioItem item;

    TrackInfoDialogListener(Audio176966 audio176966Parent, AudioItem item)
    {
        this.audio = audio176966Parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(3);
        this.audio.hideRefreshSpinner();
        this.audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
