/*
 * A Runnable that shows an item without fetched track info. It closes dialog 3, clears the artist,
 * album, year and shoutcast fields, and takes title and description from the item. It then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class ItemReadyTask implements Runnable {
	final Audio176956 outer;
	final AudioItem item;

	ItemReadyTask(final Audio176956 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// progress dialog
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		// track info dialog
		outer.showDialog(2);
	}
}
