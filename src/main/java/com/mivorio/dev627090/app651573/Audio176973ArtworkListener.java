/*
 * Relays StreamInfoTask.Listener callbacks for one AudioItem to Audio176973. A result, named
 * artwork here, goes to showTrackInfo with the stored item. Status codes -3 and -1 store the
 * reported string in lastBad7Html, and every other code falls to the default branch and changes
 * nothing.
 */
package com.mivorio.dev627090.app651573;

final class Audio176973ArtworkListener implements StreamInfoTask.Listener {
    final AudioItem item;

    final Audio176973 activity;
    
    Audio176973ArtworkListener(final Audio176973 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 artwork) {
        activity.showTrackInfo(this.item, artwork);
    }

    @Override
    public final void onStatus(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBad7Html = html;
                break;
            default:
                /* Do nothing! */
                break;
        }
    }
    
}
