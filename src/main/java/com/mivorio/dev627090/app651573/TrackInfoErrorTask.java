/*
 * A Runnable that removes dialog 3 from the owning Audio176966 and shows a long toast saying the
 * track info could not be retrieved.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio176966 audio;

    TrackInfoErrorTask(Audio176966 audio176966Parent)
    {
        this.audio = audio176966Parent;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
