/*
 * Runnable that removes the owner's managed dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176955ErrorTask
    implements Runnable
{

    final Audio176955 owner;

    Audio176955ErrorTask(Audio176955 p_this)
    {
        owner = p_this;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
