package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176970ErrorTask
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, com.mivorio.dev627090.app651573.R.string.unable_to_get_track_info, 1).show();
	}

	final Audio176970 audio;

	Audio176970ErrorTask(Audio176970 audio1)
	{
		audio = audio1;
	}
}
