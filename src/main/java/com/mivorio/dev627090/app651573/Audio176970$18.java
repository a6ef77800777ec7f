package com.mivorio.dev627090.app651573;

final class Audio176970$18
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio176970.hideRefreshProgress(audio);
		// Unlike the loaded case, the info dialog is prepared before the fields are filled, and
		// only title and description come from the item.
		Audio176970.showTrackInfoDialog(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio176970.updateTrackViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio176970 audio;
	final AudioItem item;

	Audio176970$18(Audio176970 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
