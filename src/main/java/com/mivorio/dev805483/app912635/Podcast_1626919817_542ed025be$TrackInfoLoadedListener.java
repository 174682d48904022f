/*
 * Callback for one captured item that turns a TrackInfo into the activity's dialog 2. The steps
 * run in this order: close dialog 3, end the lookup, set the fields, apply them, set the flag,
 * reset the scroll and show the dialog.
 */
package com.mivorio.dev805483.app912635;

// Shows the track info dialog once the track info has been retrieved
final class Podcast_1626919817_542ed025be$TrackInfoLoadedListener implements TrackInfoListener {

    final Podcast_1626919817_542ed025be outer;
    final AudioItem item;

    Podcast_1626919817_542ed025be$TrackInfoLoadedListener(Podcast_1626919817_542ed025be activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Podcast_1626919817_542ed025be.endTrackInfoLookup(outer);
        // The title always comes from the captured item, even when a result is present.
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from a previously shown item do
        // not remain.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on both branches, because a TrackInfo carries nothing for this field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Runs after every field is assigned, so the shown text belongs to this item alone.
        Podcast_1626919817_542ed025be.applyTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Podcast_1626919817_542ed025be.resetTrackInfoScroll(outer);
        // All trackInfo fields and showingTrackInfo are set before the dialog is shown.
        outer.showDialog(2);
    }
}
