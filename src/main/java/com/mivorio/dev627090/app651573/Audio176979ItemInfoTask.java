/*
 * Runnable that opens track details using only the item: it removes dialog 3 and the refresh
 * progress, sets the title and uri from the item, blanks the other fields, marks info as available
 * and shows dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class Audio176979ItemInfoTask
	implements Runnable
{

	final Audio176979 audio;
	final AudioItem item;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.uri;
		audio.updateTrackViews();
		audio.trackInfoAvailable = true;
		audio.showDialog(2);
	}

	Audio176979ItemInfoTask(Audio176979 audio176979, AudioItem audioitem)
	{
		audio = audio176979;
		item = audioitem;
	}
}
