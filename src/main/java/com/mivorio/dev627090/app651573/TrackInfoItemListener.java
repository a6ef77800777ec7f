/*
 * Passes a StreamInfoTask result for an AudioItem on to showStreamInfo. From status callbacks it
 * keeps only the text of types -3 and -1, in lastTrackInfoHtml.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoItemListener implements StreamInfoTask.Listener {
    final Audio176976 audio;
    final AudioItem item;

    TrackInfoItemListener(Audio176976 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showStreamInfo(this.item, result);
    }

    @Override
    public final void onStatus(String error, int type) {
        // Every other status type is dropped without any effect.
        switch (type) {
            case -3:
            case -1:
                this.audio.lastTrackInfoHtml = error;
                return;
            default:
                return;
        }
    }
}
