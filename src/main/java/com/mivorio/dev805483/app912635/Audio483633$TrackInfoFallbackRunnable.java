/*
 * Runnable posted for one item when no lookup result can be shown. It closes dialog 3 and ends the
 * lookup through the activity's static endTrackInfoLookup, then fills the shared fields.
 * dropTrackInfoDialog and the showingTrackInfo flag follow, and dialog 2 is shown last.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows track info with only the item's title and description; every other field is cleared. Here
 * resetTrackInfoScroll runs before the fields are set.
 */
final class Audio483633$TrackInfoFallbackRunnable
implements Runnable {
    final Audio483633 outer;
    final AudioItem item;

    Audio483633$TrackInfoFallbackRunnable(Audio483633 audio483633, AudioItem audioitem) {
        item = audioitem;
        outer = audio483633;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio483633.endTrackInfoLookup(outer);
        Audio483633.resetTrackInfoScroll(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio483633.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
