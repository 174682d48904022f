/*
 * Shows track info from the AudioItem alone. It closes dialog 3, stops the timeout and clears the
 * task, takes title and description from the item and blanks artist, album, year and shoutcast. It
 * then opens dialog 2, matching what TrackInfoCallback shows for a null info.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoFallback implements Runnable{
    TrackInfoFallback(Audio483751 activity_, AudioItem item_) {

        activity = activity_;
        item = item_;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimeout();
        activity.clearTrackInfoTask();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final  Audio483751 activity;
    final  AudioItem item;
}
