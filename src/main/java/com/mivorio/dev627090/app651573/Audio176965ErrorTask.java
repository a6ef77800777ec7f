/*
 * Runnable that removes dialog 3 of Audio176965 and then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176965ErrorTask implements Runnable {
	final Audio176965 audio;

	Audio176965ErrorTask(Audio176965 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
		.show();
	}
}
