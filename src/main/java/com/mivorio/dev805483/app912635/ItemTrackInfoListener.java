/*
 * Receives fetched track info for one AudioItem and shows it in the activity's track-info dialog
 * (id 2) after removing dialog 3. Title and description come from the item, artist, album and year
 * come from info, and the shoutcast field is always blank.
 */
package com.mivorio.dev805483.app912635;

final class ItemTrackInfoListener implements TrackInfoListener {
    final Audio483597 activity;
    final AudioItem item;

    ItemTrackInfoListener(Audio483597 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year left empty.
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

        // The views are refreshed with the new values first, then hidden while showingTrackInfo is
        // set, before the dialog opens.
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.hideTrackInfoViews();

        activity.showDialog(2);
    }
}
