package com.mivorio.dev627090.app651573;

/**
 * Artwork listener for one item; results open the track info, and some status codes store the
 * failing response on the activity.
 */
final class Audio176968ArtworkListener implements StreamInfoTask.Listener {
    /**
     * Callback - got results
     */
    @Override
    public final void onResult(TrackInfo2 result)
    {
        // Show info for current audio
        owner.showTrackInfoDialog(item,result);
    }

    /**
     * Callback - got status
     */
    @Override
    public final void onStatus(String status,int code)
    {
        switch(code) {
            // Codes -3 and -1 keep the status text as the last bad HTML; all other codes are
            // ignored.
            case -3:
            case -1:
                // Each matching status overwrites the field, so only the most recent status text
                // is kept.
                owner.lastTrackInfoHtml=status;

                break;
        }
    }

    // Enclosing activity and the item this callback is for
    final Audio176968 owner;
    /**
     * The item is fixed at construction, so each result is shown for the item the lookup was
     * started for.
     */
    final AudioItem item;

    Audio176968ArtworkListener(Audio176968 owner,AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
}
