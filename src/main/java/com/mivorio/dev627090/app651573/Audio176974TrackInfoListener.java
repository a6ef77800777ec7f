package com.mivorio.dev627090.app651573;

final class Audio176974TrackInfoListener
  implements TrackInfoListener
{
  final Audio176974 this$0;
  final AudioItem val$itemInfo;
  
  Audio176974TrackInfoListener(Audio176974 paramAudio176974, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio176974;
    this.val$itemInfo = paramAudioItem;
  }
  
  /**
   * Receives the track details and shows them in dialog 2 after removing dialog 3.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audio176974.resetTrackInfoViews(this.this$0);
    this.this$0.trackInfoTitle = this.val$itemInfo.title;
    // When the lookup gives nothing, the fields are set to empty strings so details from a
    // previous track are not shown.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itemInfo.description;
    // The text is refreshed before showDialog so the dialog opens with the new values.
    Audio176974.refreshTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio176974.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
