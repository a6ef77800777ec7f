/*
 * Runnable that removes dialog 3 of Audio176970 and then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176970ErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, com.mivorio.dev627090.app651573.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio176970 audio;

	Audio176970ErrorTask(Audio176970 activity)
	{
		audio = activity;
	}
}
