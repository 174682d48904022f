/*
 * Runs on the activity's handler after the asset of a track could not be opened for tag reading.
 * It ends the pending fetch and shows dialog 2 built from the item alone.
 */
package com.mivorio.dev805483.app912635;

final class Audio483723$TrackInfoFallbackRunnable implements Runnable {

    final Audio483723 outer;

    /** The AudioItem whose track info is shown */
    private final AudioItem item;


    Audio483723$TrackInfoFallbackRunnable(Audio483723 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * This shows dialog 2 with only the item's title and description. Artist, album, genre and
     * comment are cleared so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoTask();
        outer.refreshState();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        // The flag must be set before showDialog(2), because onPrepareDialog fills the views only
        // while it is true.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
