package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610147$19
  implements Runnable
{
  final Audio610147 this$0;

  Audio610147$19(Audio610147 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // The value 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
