/*
 * Runnable that opens dialog 2 of Audio176970 for one AudioItem with no fetched metadata: title
 * and description come from the item, artist, album, year and shoutcast are blanked, and
 * showingTrackInfo is set before showDialog.
 */
package com.mivorio.dev627090.app651573;

final class Audio176970ItemInfoTask
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio176970 audio;
	final AudioItem item;

	Audio176970ItemInfoTask(Audio176970 activity, AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}
}
