package com.mivorio.dev627090.app651573;

/**
 * Shows track info from the item's own title and description alone, with empty artist, album and
 * year.
 */
final class Audio176973ItemInfoTask implements Runnable {

    final AudioItem val$item;

    final Audio176973 this$0;
    
    Audio176973ItemInfoTask(final Audio176973 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3, then shows dialog 2 with only the item's text.
        this$0.removeDialog(3);
        this.this$0.hideRefreshProgress();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
}
