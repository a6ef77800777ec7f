/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176951ErrorTask implements Runnable
{
    final Audio176951 owner;

    Audio176951ErrorTask( Audio176951 owner )
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
