package com.mivorio.dev627090.app651573;

final class Audio176970$16
	implements TrackInfoFetcher.ItemListener
{

	@Override
	public final void onTrackInfo(ArtworkResult result)
	{
		Audio176970.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onStatusChanged(String badHtml, int error)
	{
		// Only codes -3 and -1 keep the returned HTML on the activity; every other code is
		// ignored.
		switch (error)
		{
		case -3:
		case -1:
			audio.lastBadHtml = badHtml;
			break;

		default:
			break;
		}
	}

	final Audio176970 audio;
	final AudioItem item;

	Audio176970$16(Audio176970 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
