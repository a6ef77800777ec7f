/*
 * Replaces dialog 3 with dialog 2 on the activity. The track fields are filled only from the list
 * item's title and description, with artist, album, year and shoutcast blanked, and
 * showingTrackInfo is set before the dialog opens.
 */
package com.mivorio.dev627090.app651573;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio176959 activity;
	final AudioItem listItem;

	TrackInfoFallbackTask(final Audio176959 activity, final AudioItem listItem) {
		this.activity = activity;
		this.listItem = listItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.hideProgressIndicator();
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.listItem.title;
		final String s = "";
		this.activity.trackInfoArtist = s;
		this.activity.trackInfoAlbum = s;
		this.activity.trackInfoYear = s;
		this.activity.trackInfoShoutcast = s;
		this.activity.trackInfoDescription = this.listItem.description;
		this.activity.updateTrackViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
