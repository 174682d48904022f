package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609973$19 implements Runnable
{
  final Audio609973 this$0;

  Audio609973$19(Audio609973 paramAudio609973)
  {
    this$0 = paramAudio609973;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
