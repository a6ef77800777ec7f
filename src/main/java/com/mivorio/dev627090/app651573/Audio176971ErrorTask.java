/*
 * Runnable that removes dialog 3 of Audio176971 and then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176971ErrorTask implements Runnable {

	final Audio176971 activity;

	Audio176971ErrorTask(Audio176971 activity) {
		this.activity = activity;
	}

	@Override
	final public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
