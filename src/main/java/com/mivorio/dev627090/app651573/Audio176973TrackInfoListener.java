package com.mivorio.dev627090.app651573;

/**
 * Fills the track info fields for one item, then shows dialog 2.
 */
final class Audio176973TrackInfoListener implements TrackInfoListener {

    final AudioItem val$item;

    final Audio176973 this$0;
    
    Audio176973TrackInfoListener(final Audio176973 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Removes dialog 3 before dialog 2 is shown.
        this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            // With no info the fields are set to empty strings, so the dialog never shows the
            // previous track's values.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Called after the text fields are set, as part of showing the dialog.
        this.this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
    
}
