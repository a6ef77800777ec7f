/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev627090.app651573;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{
	final Activity activity;

	TrackInfoFailedTask(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
