/*
 * Relays the outcome of a stream-info lookup for one audio item back to its Audio176955 owner. A
 * result goes to Audio176955.showTrackInfo together with the item, and a status of -3 or -1
 * records the URL in the owner's lastBadHtml.
 */
package com.mivorio.dev627090.app651573;

// Callback for downloading track info
final class Audio176955ArtworkListener implements StreamInfoTask.Listener
{

    final AudioItem item;
    final Audio176955 owner;

    Audio176955ArtworkListener(Audio176955 p_this, AudioItem p_audioItem)
    {
        owner = p_this;
        item = p_audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2)
    {
        Audio176955.showTrackInfo(owner, item, trackInfo2);
    }

    // Handle the callback from the downloader that the download failed
    @Override
    public final void onStatus(String url, int code)
    {
        switch (code)
        {
            default:
                break;

            // Only these two codes store the URL; any other status code is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
