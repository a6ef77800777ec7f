/*
 * Handles track info for one item. Title and description always come from the item. Artist, album
 * and year come from the result, or become empty strings when it is null. It then refreshes the
 * track views, marks track info as showing, and shows dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class ItemLoadedListener implements TrackInfoListener {
	final Audio176956 outer;
	final AudioItem item;

	ItemLoadedListener(final Audio176956 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// progress dialog
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// track info dialog
		outer.showDialog(2);
	}
}
