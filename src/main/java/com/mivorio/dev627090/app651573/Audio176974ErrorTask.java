package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176974ErrorTask
  implements Runnable
{
  final Audio176974 this$0;
  
  Audio176974ErrorTask(Audio176974 paramAudio176974)
  {
    this.this$0 = paramAudio176974;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
