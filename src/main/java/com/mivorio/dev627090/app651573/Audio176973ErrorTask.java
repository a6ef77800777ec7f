/*
 * Runnable that removes dialog 3 of Audio176973 and then shows the unable_to_get_track_info
 * message as a long toast on that activity.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176973ErrorTask implements Runnable {

    final Audio176973 activity;
    
    Audio176973ErrorTask(final Audio176973 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
