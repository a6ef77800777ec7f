/*
 * Listener that hands a finished stream-info fetch to Audio176974.showTrackInfo, together with the
 * activity and item it was built with.
 */
package com.mivorio.dev627090.app651573;

final class Audio176974ArtworkListener
  implements StreamInfoTask.Listener
{
  final Audio176974 activity;
  final AudioItem item;
  
  Audio176974ArtworkListener(Audio176974 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 artworkResult)
  {
    Audio176974.showTrackInfo(this.activity, this.item, artworkResult);
  }
  
  @Override
  public final void onStatus(String url, int code)
  {
    // Only status codes -3 and -1 store the URL in the activity's lastBadHtml; every other code is
    // ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = url;
      break;
    default:
      break;
    }
  }
}
