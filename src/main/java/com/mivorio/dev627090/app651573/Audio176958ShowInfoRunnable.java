/*
 * Shows the track-info dialog for one item using only its title and description. It removes dialog
 * 3, stops the refresh spinner, blanks artist, album, year and the shoutcast field, refreshes the
 * views, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class Audio176958ShowInfoRunnable implements Runnable {

    private final Audio176958 audio;
    private final AudioItem item;

    Audio176958ShowInfoRunnable(Audio176958 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        this.audio.removeDialog(3);
        this.audio.stopRefreshSpinner();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);

    }

}
