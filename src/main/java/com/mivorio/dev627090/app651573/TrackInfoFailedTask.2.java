package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    TrackInfoFailedTask(Audio176962 activity_) {
        activity = activity_;
	}

    private final Audio176962 activity;

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the toast so it does not stay on screen after the lookup
        // has failed.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
