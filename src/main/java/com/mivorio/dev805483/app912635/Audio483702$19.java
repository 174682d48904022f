package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483702$19 implements Runnable
{
  final Audio483702 this$0;

  Audio483702$19(Audio483702 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
