package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176971ErrorTask implements Runnable {

	final /* synthetic */ Audio176971 this$0;

	Audio176971ErrorTask(Audio176971 this$1) {
		this$0 = this$1;
	}

	@Override
	final public void run() {
		this$0.removeDialog(3);
		// Dialog 3 is dismissed so the toast does not appear behind it.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
