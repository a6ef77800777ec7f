/*
 * Runnable that removes dialog 3 and opens dialog 2 with track info taken from the item alone.
 * Title and description come from the item, while artist, album, year and shoutcast stay blank.
 */
package com.mivorio.dev627090.app651573;

final class Audio176974ItemInfoTask
  implements Runnable
{
  final Audio176974 activity;
  final AudioItem item;
  
  Audio176974ItemInfoTask(Audio176974 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio176974.resetTrackInfoViews(this.activity);
    Audio176974.prepareTrackInfoDialog(this.activity);
    // These fields are set before refreshTrackInfoText so that it renders these values.
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio176974.refreshTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
