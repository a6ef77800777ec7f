/*
 * Fills the Audio176958 track-info fields for one item from a TrackInfo result and then shows
 * dialog 2 after removing dialog 3 and stopping the spinner. Title and description always come
 * from the item, while artist, album and year come from the result.
 */
package com.mivorio.dev627090.app651573;

final class Audio176958TrackInfoCallback implements TrackInfoListener {

    private final Audio176958 audio;
    private final AudioItem item;

    Audio176958TrackInfoCallback(Audio176958 audio, AudioItem item) {

        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        this.audio.removeDialog(3);
        this.audio.stopRefreshSpinner();
        this.audio.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so the item's title and description are still shown.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);

    }

}
