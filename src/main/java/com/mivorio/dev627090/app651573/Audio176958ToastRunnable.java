/*
 * Removes dialog 3 on the Audio176958 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176958ToastRunnable implements Runnable {

    private final Audio176958 audio;

    Audio176958ToastRunnable(Audio176958 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
