/*
 * Metadata listener that closes dialog 3 and opens dialog 2 with the fetched track info. It sets
 * showingTrackInfo before the dialog is shown.
 */
package com.mivorio.dev627090.app651573;

final class Audio176974TrackInfoListener
  implements TrackInfoListener
{
  final Audio176974 activity;
  final AudioItem item;
  
  Audio176974TrackInfoListener(Audio176974 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio176974.resetTrackInfoViews(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog. Artist, album and year fall back to empty strings,
    // while title and description always come from the item, so the dialog shows at least the
    // item's own text.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio176974.refreshTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    Audio176974.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
