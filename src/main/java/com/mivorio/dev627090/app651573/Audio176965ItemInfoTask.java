/*
 * Runnable that opens dialog 2 of Audio176965 for one AudioItem without fetched metadata: title
 * and description come from the item, artist, album, year and shoutcast text are blanked, and
 * showingTrackInfo is set before showDialog.
 */
package com.mivorio.dev627090.app651573;

final class Audio176965ItemInfoTask implements Runnable {
	final Audio176965 audio;
	final AudioItem item;
	Audio176965ItemInfoTask(Audio176965 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist =
		audio.trackInfoAlbum =
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
