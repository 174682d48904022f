/*
 * Runnable for one captured item that shows dialog 2 with no lookup data. It closes dialog 3 and
 * calls the activity's endTrackInfoLookup and resetTrackInfoScroll. It then overwrites all six
 * trackInfo fields, applies them and shows the dialog.
 */
package com.mivorio.dev805483.app912635;

// Shows the track info dialog with only the item's own title and description
final class Podcast_1626919817_542ed025be$TrackInfoFallbackRunnable implements Runnable {

    final Podcast_1626919817_542ed025be outer;
    final AudioItem item;

    Podcast_1626919817_542ed025be$TrackInfoFallbackRunnable(Podcast_1626919817_542ed025be activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast_1626919817_542ed025be.endTrackInfoLookup(outer);
        Podcast_1626919817_542ed025be.resetTrackInfoScroll(outer);
        // Used when there is no lookup result. Only title and description come from the item, and
        // the rest are blanked so older values do not show.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs only after every field is set, so it never sees a mix of this item's values and
        // older ones.
        Podcast_1626919817_542ed025be.applyTrackInfoFields(outer);
        // The flag is set before showDialog(2), so the dialog code already sees it as true.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
