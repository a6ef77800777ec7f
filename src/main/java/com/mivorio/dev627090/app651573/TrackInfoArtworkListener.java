/*
 * Passes a StreamInfoTask outcome back to the activity. A result opens the track info dialog for
 * the stored list item, and status codes -1 and -3 store the given HTML on the activity; other
 * codes are ignored.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoArtworkListener implements StreamInfoTask.Listener {
    final Audio176959 activity;
    final AudioItem listItem;

    TrackInfoArtworkListener(final Audio176959 activity, final AudioItem listItem) {
        this.activity = activity;
        this.listItem = listItem;
    }

    @Override
    public final void onResult(final TrackInfo2 artworkResult) {
        this.activity.showTrackInfoDialog(this.listItem, artworkResult);
    }

    @Override
    public final void onStatus(final String lastBadHtml, final int n) {
        switch (n) {
            case -1:
            case -3:
                this.activity.lastBad7Html = lastBadHtml;
                return;
        }
    }
}
