/*
 * Shows the track-info dialog for one item of Audio609951 without any looked-up tags. It closes
 * dialog 3, ends the lookup and resets the scroll. It then fills the activity's track fields from
 * the item's title and description alone, blanks artist, album, year and shoutcast, and opens
 * dialog 2 with the showing flag set.
 */
package com.mivorio.dev805483.app912635;

final class Audio609951$TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio609951 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio609951.endTrackInfoLookup(outer);
        Audio609951.resetTrackInfoScroll(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio609951.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio609951$TrackInfoFallbackRunnable(Audio609951 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }
}
