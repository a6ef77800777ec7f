/*
 * Passes a StreamInfoTask's callbacks back to an Audio176958 for one AudioItem. A result goes to
 * showTrackInfo, and for status types -3 and -1 the url string is stored in lastStatusHtml, while
 * every other type is ignored.
 */
package com.mivorio.dev627090.app651573;

final class Audio176958ArtworkListener implements StreamInfoTask.Listener {

    private final Audio176958 audio;
    private final AudioItem item;

    Audio176958ArtworkListener(Audio176958 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String url, int type) {

        switch (type) {

            case -3:
                this.audio.lastStatusHtml = url;
                break;

            case -1:
                this.audio.lastStatusHtml = url;
                break;

        }

    }


}
