/*
 * Routes a stream info lookup's callbacks for one playlist item back into the activity. Results go
 * through handleTrackInfo to the info dialog. The text of statuses -1 and -3 is kept in
 * statusMessage, and later lookups compare it with a stream's uri to decide whether to skip
 * fetching.
 */
package com.mivorio.dev805483.app912635;

import com.mivorio.dev805483.app912635.TrackInfoFetcher.DownloadListener2;

final class Audio483721$TrackInfoDownloadListener implements DownloadListener2
{

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // Forwards track info for the item captured at construction.
        audio.handleTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -1 and -3 replace the activity's status message. Other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            audio.statusMessage = s;
        }
    }

    final Audio483721 audio;
    final AudioItem item;

    Audio483721$TrackInfoDownloadListener(Audio483721 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
