/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using
 * Audio176976 as the context.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio176976 audio;

    TrackInfoErrorRunnable(Audio176976 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
