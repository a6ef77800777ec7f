/*
 * Receives fetched metadata for one item, closes dialog 3 and the refresh progress, copies artist,
 * album and genre from the result, marks track info available and opens dialog 2.
 */
package com.mivorio.dev627090.app651573;

final class Audio176979TrackInfoListener
	implements TrackInfoListener
{

	final Audio176979 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackTitle = item.title;
		// A null result still opens the dialog, with only the item's title and uri filled in.
		if(trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackGenre = trackinfo.genre;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.uri;
		audio.updateTrackViews();
		audio.trackInfoAvailable = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	Audio176979TrackInfoListener(Audio176979 audio176979, AudioItem audioitem)
	{
		audio = audio176979;
		item = audioitem;
	}
}
