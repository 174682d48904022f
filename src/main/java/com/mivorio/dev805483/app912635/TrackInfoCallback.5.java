/*
 * Handles a track-info result for one AudioItem. It closes dialog 3 and stops the timeout, then
 * fills the activity's track-info fields from the item's title and description and the info's
 * artist, album and year, and shows dialog 2. A null info leaves those three fields empty.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
    final  AudioItem item;

    TrackInfoCallback(Audio483751 activity_, AudioItem item_) {

        activity = activity_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();

        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoTask();
        activity.showDialog(2);
    }

    private final Audio483751 activity;
}
