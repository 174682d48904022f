package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609971$19 implements Runnable
{

    final Audio609971 this$0;

    Audio609971$19(Audio609971 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
