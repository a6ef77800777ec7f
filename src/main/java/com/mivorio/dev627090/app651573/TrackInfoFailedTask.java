package com.mivorio.dev627090.app651573;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
final class TrackInfoFailedTask implements Runnable
{
	final Audio176959 activity;

	TrackInfoFailedTask(final Audio176959 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
