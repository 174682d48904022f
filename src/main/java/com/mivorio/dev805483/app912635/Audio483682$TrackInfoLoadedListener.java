/*
 * Turns a finished metadata lookup for one item into the track dialog: title and description come
 * from the item, and artist, album and genre from the result, before the views are refreshed and
 * dialog 2 is shown.
 */
package com.mivorio.dev805483.app912635;

final class Audio483682$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483682 activity;
    final AudioItem item;

    Audio483682$TrackInfoLoadedListener(Audio483682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A null result still opens the dialog, with artist, album and genre blanked rather than left
     * over from the previous track.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio483682.stopTrackInfoLookup(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment field is blanked on both branches, because only artist, album and genre are
        // read from the result.
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        Audio483682.updateTrackInfoViews(this.activity);
        this.activity.trackInfoLoaded = true;
        // Unlike the fallback, this path cancels the timeout only after the fields and the loaded
        // flag are set, just before dialog 2 is shown.
        Audio483682.cancelTrackInfoTimeout(this.activity);
        this.activity.showDialog(2);
    }
}
