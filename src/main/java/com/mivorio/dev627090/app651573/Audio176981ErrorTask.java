/*
 * Runnable that removes dialog 3 from its Audio176981 screen and then shows a long toast saying
 * that track info could not be obtained.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176981ErrorTask
        implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio176981ErrorTask(Audio176981 activity)
    {
        outer = activity;
    }

    final Audio176981 outer;
}
