package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609997$19
  implements Runnable
{
  final Audio609997 this$0;

  Audio609997$19(Audio609997 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
