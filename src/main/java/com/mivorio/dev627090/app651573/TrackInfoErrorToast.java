/*
 * When run, removes dialog 3 from the Audio176982 screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio176982 audio;
	TrackInfoErrorToast(Audio176982 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
