package com.mivorio.dev627090.app651573;

// Receives the artwork lookup results for a single audio item.
final class Audio176961ArtworkListener implements StreamInfoTask.Listener {

    final Audio176961 owner;
    final AudioItem item;

    Audio176961ArtworkListener(final Audio176961 owner, final AudioItem forItem) {
        this.owner = owner;
        item = forItem;
    }

    @Override
    public final void onResult(final TrackInfo2 artworkResult) {
        owner.showTrackInfo(item, artworkResult);
    }

    @Override
    public final void onStatus(String url, int status) {
        switch (status) {
            // Only statuses -3 and -1 record the url; every other status is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
