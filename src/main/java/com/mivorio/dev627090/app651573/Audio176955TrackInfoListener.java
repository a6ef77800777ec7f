package com.mivorio.dev627090.app651573;

// Callback receiving the track info and showing it in the track dialog
final class Audio176955TrackInfoListener implements TrackInfoListener
{

    /**
     * Captured at construction so the callback fills the dialog for the item that started the
     * request.
     */
    final AudioItem item;
    final Audio176955 owner;

    Audio176955TrackInfoListener(Audio176955 p_this, AudioItem p_audioItem)
    {
        owner = p_this;
        item = p_audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        owner.removeDialog(3);
        // Fields are reset before filling so nothing from a previous track remains.
        owner.resetTrackFields();
        owner.trackTitle = item.title;
        if (info != null)
        {
            // Use the returned track info
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else
        {
            // No track info returned: clear the fields
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared here since this info has no shoutcast value.
        owner.trackShoutcast = "";
        // The description always comes from the item, never from the returned info, so it shows
        // even when info is null.
        owner.trackDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        // Called after the fields are set so the dialog is prepared with this track's values.
        Audio176955.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}
