package com.mivorio.dev627090.app651573;

import android.widget.Toast;

/**
 * Failure path for the track info lookup: it closes the progress dialog and opens no info dialog.
 */
final class Audio176968ErrorTask implements Runnable {
    /**
     * Runnable to dismiss progress and display toast
     */
    @Override
    public final void run()
    {
        // Remove progress
        owner.removeDialog(3);

        // Display toast
        Toast
        .makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG)
        .show();
    }

    // Enclosing activity
    final Audio176968 owner;

    /**
     * Holds only the activity. The failure path shows nothing item-specific, so it needs no item.
     */
    Audio176968ErrorTask(Audio176968 owner)
    {
        super();
        this.owner = owner;
    }
}
