/*
 * Callback for a non-stream track info lookup started by Audio610120.onPrepareDialog. When the
 * info arrives it closes the progress dialog and clears the pending fetch. It then copies the
 * item's title and description, plus any fetched artist, album and year, into the activity's
 * fields and opens the info dialog built from them.
 */
package com.mivorio.dev805483.app912635;

final class Audio610120$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio610120 outer;
    final AudioItem item;

    Audio610120$TrackInfoLoadedListener(Audio610120 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Id 3 is the activity's DIALOG_GETTING_TRACK_INFO. Removing the dialog, rather than only
        // dismissing it, keeps the progress dialog from coming back when the activity is
        // recreated.
        outer.removeDialog(3);
        outer.dismissLoading();

        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so no values from a previous track remain
        // on screen. Title and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        // Set before showDialog(2), along with the field values that updateTrackInfoViews reads.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
