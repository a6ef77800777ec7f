/*
 * Receives a TrackInfo lookup result for an AudioItem and fills the same track-info fields as
 * ShowTrackInfoRunnable: title and description come from the item, and artist, album and year come
 * from the result. Here prepareTrackInfoDialog runs after the fields are set and the views are
 * updated.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoCallbackListener implements TrackInfoListener {
    final Audio176976 audio;
    final AudioItem item;

    TrackInfoCallbackListener(Audio176976 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.hideProgress();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with those three fields empty.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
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
