/*
 * Callback for a finished lookup on one item. A null result still opens dialog 2, with artist,
 * album and year blank. The title and description always come from the item, never from the
 * result.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the outer activity's track info fields from a loaded TrackInfo, then shows dialog 2.
 */
final class Audio483633$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483633 outer;
    final AudioItem item;

    Audio483633$TrackInfoLoadedListener(Audio483633 audio483633, AudioItem audioitem) {
        item = audioitem;
        outer = audio483633;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        outer.removeDialog(3);
        Audio483633.endTrackInfoLookup(outer);
        outer.trackInfoTitle = item.title;
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio483633.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        // Unlike the fallback runnable, this path runs resetTrackInfoScroll after the fields and
        // showingTrackInfo are set, just before dialog 2.
        Audio483633.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
