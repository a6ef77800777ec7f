/*
 * A Runnable that removes dialog 3 from the outer object and shows a long toast saying track info
 * is unavailable.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class ItemLoadFailedTask implements Runnable {
	final Audio176956 outer;

	ItemLoadFailedTask(final Audio176956 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
