package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919807_dca79dcc2d$18
    implements Runnable
{

    final Podcast_1626919807_dca79dcc2d this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast_1626919807_dca79dcc2d$18(Podcast_1626919807_dca79dcc2d activity)
    {
        this$0 = activity;
    }
}
