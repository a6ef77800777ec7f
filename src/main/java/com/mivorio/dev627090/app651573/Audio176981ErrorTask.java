package com.mivorio.dev627090.app651573;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio176981ErrorTask
        implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio176981ErrorTask(Audio176981 audio176981)
    {
        outer = audio176981;
    }

    final Audio176981 outer;
}
