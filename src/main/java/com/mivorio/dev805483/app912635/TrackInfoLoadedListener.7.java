/*
 * Copies loaded track metadata and the AudioItem's title and description into the activity,
 * refreshes the track-info display and shows dialog 2. A null TrackInfo is handled by leaving the
 * metadata fields blank.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio610129 activity;
    final AudioItem audioItem;

    TrackInfoLoadedListener(Audio610129 audio610129, AudioItem audioItem) {
        this.activity = audio610129;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio610129.stopTrackInfoLoading(activity);
        activity.trackTitle = this.audioItem.title;
        // When trackInfo is null, artist, album and genre become empty strings, so the activity
        // never holds null in these fields.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = this.audioItem.description;
        Audio610129.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        // Here prepareTrackInfoDialog runs after updateTrackInfo and after the ready flag is set,
        // while ShowTrackInfoRunnable calls it before filling the fields.
        Audio610129.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
