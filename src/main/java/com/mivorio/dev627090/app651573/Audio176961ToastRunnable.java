package com.mivorio.dev627090.app651573;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be fetched.
final class Audio176961ToastRunnable implements Runnable {

    final Audio176961 owner;

    Audio176961ToastRunnable(final Audio176961 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
