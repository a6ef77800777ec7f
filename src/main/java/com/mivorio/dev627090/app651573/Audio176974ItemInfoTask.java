package com.mivorio.dev627090.app651573;

final class Audio176974ItemInfoTask
  implements Runnable
{
  final Audio176974 this$0;
  final AudioItem val$itemInfo;
  
  Audio176974ItemInfoTask(Audio176974 paramAudio176974, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio176974;
    this.val$itemInfo = paramAudioItem;
  }
  
  /**
   * Shows only the item's own title and description, and blanks every looked-up field.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio176974.resetTrackInfoViews(this.this$0);
    Audio176974.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$itemInfo.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itemInfo.description;
    // The views are reset before the fields are set, and the text is refreshed afterwards, before
    // the dialog is shown.
    Audio176974.refreshTrackInfoText(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
