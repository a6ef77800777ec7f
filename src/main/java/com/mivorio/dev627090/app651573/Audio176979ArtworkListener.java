/*
 * Passes stream info results for one item on to the activity's track info display. It also copies
 * the message of status codes -3 and -1 into the activity's status message and ignores all other
 * codes.
 */
package com.mivorio.dev627090.app651573;

final class Audio176979ArtworkListener
	implements StreamInfoTask.Listener
{

	final Audio176979 audio;
	final AudioItem item;

	@Override
	public final void onResult(TrackInfo2 artworkresult)
	{
		audio.showTrackInfo(item, artworkresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		switch(i)
		{
		default:
			return;

		case -3: 
		case -1: 
			audio.statusMessage = s;
			break;
		}
	}


	Audio176979ArtworkListener(Audio176979 audio176979, AudioItem audioitem)
	{
		audio = audio176979;
		item = audioitem;
	}
}
