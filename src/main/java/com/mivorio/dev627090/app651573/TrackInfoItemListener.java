package com.mivorio.dev627090.app651573;

/**
 * Passes artwork results on to the activity and records the message for error types -3 and -1
 * only.
 */
final class TrackInfoItemListener implements ArtworkFetcher.ItemListener {
    final Audio176976 audio;
    final AudioItem item;

    TrackInfoItemListener(Audio176976 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onArtworkResult(ArtworkResult result) {
        Audio176976.access$3000(this.audio, this.item, result);
    }

    @Override
    public final void onError(String error, int type) {
        // All other error types are ignored.
        switch (type) {
            case -3:
            case -1:
                this.audio.badHtml = error;
                return;
            default:
                return;
        }
    }
}
