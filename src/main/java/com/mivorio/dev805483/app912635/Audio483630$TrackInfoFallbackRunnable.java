/*
 * Runnable posted for one item when a lookup yields nothing. It calls the activity's static
 * helpers endTrackInfoLookup and resetTrackInfoScroll before the fields are written, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483630$TrackInfoFallbackRunnable implements Runnable {
    final Audio483630 outer;
    final AudioItem item;

    @Override
    public final void run() {
        // This fills the same dialog fields as the track info listener, but with no lookup result:
        // only the item's title and description are set.
        outer.removeDialog(3);
        Audio483630.endTrackInfoLookup(outer);
        Audio483630.resetTrackInfoScroll(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // dropTrackInfoDialog runs only after every field is set and before dialog 2 is shown, the
        // same order the loaded listener uses.
        Audio483630.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio483630$TrackInfoFallbackRunnable(Audio483630 audio483630, AudioItem audioitem) {
        outer = audio483630;
        item = audioitem;
    }
}
