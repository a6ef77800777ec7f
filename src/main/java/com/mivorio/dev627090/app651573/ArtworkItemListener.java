/*
 * Passes a StreamInfoTask's outcome back to the owning Audio176966. A result is shown against the
 * stored AudioItem, and status codes -1 or -3 store the given string in lastBadHtml.
 */
package com.mivorio.dev627090.app651573;

final class ArtworkItemListener implements StreamInfoTask.Listener
{
    final Audio176966 audio;
    final AudioItem item;
    
    ArtworkItemListener(Audio176966 parent, AudioItem ai)
    {
        audio = parent;
        item = ai;
    }

    @Override
    public final void onResult(TrackInfo2 ar)
    {
        audio.showTrackInfo(item, ar);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch(i)
        {
            case -1:
            case -3:
                audio.lastBadHtml = s;
                break;
        }
    }
}
