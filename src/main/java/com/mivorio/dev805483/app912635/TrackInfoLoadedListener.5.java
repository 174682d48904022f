/*
 * Shows loaded track info in the track-info dialog: the item supplies title and description, the
 * TrackInfo supplies artist, album and year. It removes dialog 3, fills the activity's fields,
 * refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610124 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio610124 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio610124.resetTrackInfo(activity);
        activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio610124.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio610124.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
