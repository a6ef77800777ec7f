/*
 * Relays StreamInfoTask.Listener callbacks for one AudioItem to Audio176970: a result goes to
 * showTrackInfo with that item, and codes -3 and -1 store the reported string in lastBadHtml;
 * other codes do nothing.
 */
package com.mivorio.dev627090.app651573;

final class Audio176970ArtworkListener
	implements StreamInfoTask.Listener
{

	@Override
	public final void onResult(TrackInfo2 result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String badHtml, int error)
	{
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

	Audio176970ArtworkListener(Audio176970 activity, AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}
}
