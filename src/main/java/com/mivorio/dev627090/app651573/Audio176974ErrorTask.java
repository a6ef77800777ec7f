/*
 * Runnable that removes dialog 3 from its activity and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev627090.app651573;

import android.widget.Toast;

final class Audio176974ErrorTask
  implements Runnable
{
  final Audio176974 activity;
  
  Audio176974ErrorTask(Audio176974 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
