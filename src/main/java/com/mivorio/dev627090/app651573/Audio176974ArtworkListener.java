package com.mivorio.dev627090.app651573;

/**
 * Forwards the artwork result for one item to showTrackInfo.
 */
final class Audio176974ArtworkListener
  implements StreamInfoTask.Listener
{
  final Audio176974 this$0;
  final AudioItem val$itemInfo;
  
  Audio176974ArtworkListener(Audio176974 paramAudio176974, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio176974;
    this.val$itemInfo = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 paramArtworkResult)
  {
    Audio176974.showTrackInfo(this.this$0, this.val$itemInfo, paramArtworkResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    // For codes -3 and -1 the string is stored in lastBadHtml. Other codes are ignored.
    case -3:
    case -1:
      this.this$0.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }
}
