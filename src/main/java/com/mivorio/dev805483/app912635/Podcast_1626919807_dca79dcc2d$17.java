package com.mivorio.dev805483.app912635;

/**
 * Fills the same fields as the TrackInfoListener path with a null result. Here access$4900 runs
 * before the fields are set, not after them.
 */
final class Podcast_1626919807_dca79dcc2d$17
    implements Runnable
{

    final Podcast_1626919807_dca79dcc2d this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast_1626919807_dca79dcc2d.access$4700(this$0);
        Podcast_1626919807_dca79dcc2d.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1626919807_dca79dcc2d.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast_1626919807_dca79dcc2d$17(Podcast_1626919807_dca79dcc2d activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
