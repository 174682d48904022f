/*
 * Applies a TrackInfoListener result for one AudioItem to the outer activity and opens dialog 2.
 * Title and description come from the stored item, artist, album and year come from the result,
 * and trackInfoShoutcast is always emptied. The static helpers endTrackInfoLookup,
 * dropTrackInfoDialog and resetTrackInfoScroll run at fixed points around these writes.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919807_dca79dcc2d$TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Podcast_1626919807_dca79dcc2d outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Podcast_1626919807_dca79dcc2d.endTrackInfoLookup(outer);
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than keeping values from an
        // earlier item.
        if(trackInfo != null)
        {
            // A non-null result is copied as is, so null fields in it remain null here.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1626919807_dca79dcc2d.dropTrackInfoDialog(outer);
        // Set before showDialog(2) so the dialog is built with the flag already true.
        outer.showingTrackInfo = true;
        // Here resetTrackInfoScroll runs after all fields are written. The fallback runnable calls
        // it before them.
        Podcast_1626919807_dca79dcc2d.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }

    Podcast_1626919807_dca79dcc2d$TrackInfoLoadedListener(Podcast_1626919807_dca79dcc2d activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }
}
