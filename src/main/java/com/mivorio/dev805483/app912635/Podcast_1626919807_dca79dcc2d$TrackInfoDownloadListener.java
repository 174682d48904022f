/*
 * Passes StreamInfoTask results for one AudioItem to the outer activity. onResult calls the static
 * showTrackInfo with the activity, the item and the TrackInfo2, and onError may keep the message
 * in lastBadHtml. Both fields are final and are set by the constructor.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919807_dca79dcc2d$TrackInfoDownloadListener
    implements StreamInfoTask.DownloadListener2
{

    final Podcast_1626919807_dca79dcc2d outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        Podcast_1626919807_dca79dcc2d.showTrackInfo(outer, item, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are dropped.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    Podcast_1626919807_dca79dcc2d$TrackInfoDownloadListener(Podcast_1626919807_dca79dcc2d activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
