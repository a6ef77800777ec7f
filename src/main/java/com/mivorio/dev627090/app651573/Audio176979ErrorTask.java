package com.mivorio.dev627090.app651573;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Audio176979ErrorTask
	implements Runnable
{

	final Audio176979 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is dismissed first so that the message is not hidden behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio176979ErrorTask(Audio176979 audio176979)
	{
		audio = audio176979;
	}
}
