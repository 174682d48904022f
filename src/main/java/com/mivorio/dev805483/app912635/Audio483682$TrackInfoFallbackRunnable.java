/*
 * Runs the no-metadata path of a track-info lookup: it dismisses dialog 3, stops the lookup and
 * its timeout, fills the track fields from the item alone, refreshes the views, sets the loaded
 * flag and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Opens the same dialog as a completed lookup but without metadata. Title and description come
 * from the item; other fields are cleared so earlier values don't show.
 */
final class Audio483682$TrackInfoFallbackRunnable implements Runnable {
    final Audio483682 activity;
    final AudioItem item;

    Audio483682$TrackInfoFallbackRunnable(Audio483682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The lookup and its timeout are both stopped before any field is set, so neither stays
        // active once this path has filled the fields.
        Audio483682.stopTrackInfoLookup(this.activity);
        Audio483682.cancelTrackInfoTimeout(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        // Views are refreshed before the flag is set and dialog 2 is shown, so the dialog opens
        // with this item's values.
        Audio483682.updateTrackInfoViews(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
