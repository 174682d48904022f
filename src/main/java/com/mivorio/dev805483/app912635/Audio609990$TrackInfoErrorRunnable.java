/*
 * Holds only the owning Audio609990. When run, it closes dialog 3 and reports the failure with the
 * unable_to_get_track_info string, using the owner as the toast's Context.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio609990$TrackInfoErrorRunnable
    implements Runnable
{

    final Audio609990 owner;

    Audio609990$TrackInfoErrorRunnable(Audio609990 audio)
    {
      this.owner = audio;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
