/*
 * Runnable that, once run, removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

    final class Audio176954ErrorTask implements Runnable {
    	final Audio176954 owner;
    	
    	Audio176954ErrorTask(Audio176954 owner) {
    		this.owner = owner;
    	}
    	
		@Override
		public final void run() {
            owner.removeDialog(3);
			Toast.makeText(owner,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
		}
    }
