/*
 * Runnable that fills the activity's track fields from the item's title and description alone. It
 * sets the other track fields to empty strings, refreshes the view and shows dialog 2 after
 * closing dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoUpdater implements Runnable {
    final Podcast_1626919721_0d8be25b6f outer;
    private final AudioItem item;

    TrackInfoUpdater(Podcast_1626919721_0d8be25b6f activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.removeHandlerCallbacks();
        outer.removeTrackInfoCallback();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
