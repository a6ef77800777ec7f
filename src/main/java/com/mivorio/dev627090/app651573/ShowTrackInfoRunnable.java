/*
 * Shows a track-info dialog for an AudioItem using only its title and description, with artist,
 * album, year and the shoutcast field blank. It removes dialog 3, hides progress and prepares the
 * dialog before filling the fields, then updates the views and shows dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio176976 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio176976 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideProgress();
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
