/*
 * Receives a track-info lookup's result for one AudioItem and shows it on Audio176970. Title and
 * description come from the item, and artist, album and year come from the result or are blank
 * when it is null. Shoutcast text is cleared, and the views update before showingTrackInfo is set
 * and dialog 2 opens.
 */
package com.mivorio.dev627090.app651573;

final class Audio176970TrackInfoListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio176970 audio;
	final AudioItem item;

	Audio176970TrackInfoListener(Audio176970 activity, AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}
}
