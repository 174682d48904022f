package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast instead of opening the track dialog.
 */
final class Audio483648$19 implements Runnable
{
  final Audio483648 this$0;

  Audio483648$19(Audio483648 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
