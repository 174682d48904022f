package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Audio483601 audio;

    TrackInfoErrorToast(Audio483601 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay on
        // screen under the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
