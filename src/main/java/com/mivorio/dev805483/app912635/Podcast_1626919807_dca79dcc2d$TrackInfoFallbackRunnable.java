/*
 * A Runnable that opens dialog 2 for one AudioItem when no track info came back, using only the
 * item's title and description.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the same fields as the TrackInfoListener path with a null result. Here resetTrackInfoScroll runs
 * before the fields are set, not after them.
 */
final class Podcast_1626919807_dca79dcc2d$TrackInfoFallbackRunnable
    implements Runnable
{

    final Podcast_1626919807_dca79dcc2d outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // endTrackInfoLookup runs right after dialog 3 is removed, as in the loaded listener.
        Podcast_1626919807_dca79dcc2d.endTrackInfoLookup(outer);
        Podcast_1626919807_dca79dcc2d.resetTrackInfoScroll(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // dropTrackInfoDialog runs only after all six fields are written, and showingTrackInfo is
        // set after it.
        Podcast_1626919807_dca79dcc2d.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Podcast_1626919807_dca79dcc2d$TrackInfoFallbackRunnable(Podcast_1626919807_dca79dcc2d activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
