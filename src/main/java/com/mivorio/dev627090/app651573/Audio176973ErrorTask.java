package com.mivorio.dev627090.app651573;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be obtained.
 */
final class Audio176973ErrorTask implements Runnable {

    final Audio176973 this$0;
    
    Audio176973ErrorTask(final Audio176973 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        final Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
    
}
