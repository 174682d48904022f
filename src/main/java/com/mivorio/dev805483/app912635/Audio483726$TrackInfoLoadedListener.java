/*
 * Receives the finished track info lookup for one AudioItem and copies it into Audio483726's track
 * info fields before opening dialog 2. Title and description always come from the item, artist,
 * album and year come from the lookup when it returned one, and the progress dialog and progress
 * state are cleared first.
 */
package com.mivorio.dev805483.app912635;

final class Audio483726$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483726 outer;
    final AudioItem item;

    Audio483726$TrackInfoLoadedListener(Audio483726 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissProgress();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track do not
        // show.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always blanked here, so text from an earlier stream does not carry over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoPanel();
        // All fields and views are set before showDialog(2), so the dialog shows this item.
        outer.showDialog(2);
    }
}
