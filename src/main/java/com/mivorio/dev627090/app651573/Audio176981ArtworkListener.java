/*
 * StreamInfoTask listener for one AudioItem. A result goes to the Audio176981 screen's
 * updateTrackInfo2, a status of -1 or -3 stores the given html in that screen's lastHtml, and
 * other status codes are ignored.
 */
package com.mivorio.dev627090.app651573;

final class Audio176981ArtworkListener
        implements StreamInfoTask.Listener
{
    @Override
    public final void onResult(TrackInfo2 ti)
    {
        outer.updateTrackInfo2(item, ti);
    }

    @Override
    public final void onStatus(String html, int error)
    {
        switch(error)
        {
            case -3:
            case -1:
                outer.lastHtml = html;
                break;
        }
    }

    Audio176981ArtworkListener(Audio176981 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    final Audio176981 outer;
    final AudioItem item;
}
