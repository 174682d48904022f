/*
 * Receives the tag info that AssetInfoTask or FetchTask read for one playlist item and publishes
 * it through the owning activity. The tags go into the activity's info fields next to the item's
 * own title and description, and dialog 2 then replaces progress dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class Audio483723$TrackInfoLoadedListener implements TrackInfoListener {

    final Audio483723 outer;

    /** The AudioItem to which this TrackInfoListener belongs  */

    private final AudioItem item;


    Audio483723$TrackInfoLoadedListener (Audio483723 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the running task stopped before dialog 2 is shown with the new
        // fields.
        outer.removeDialog(3);
        outer.stopTrackInfoTask();
        // The title always comes from the item, never from the tags.
        outer.infoTitle = item.title;

        // A null trackInfo clears artist, album and genre, so values from an earlier track never
        // remain.
        if (trackInfo != null ) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoViews();
        // The ready flag is set after the views are filled and before refreshState runs.
        outer.trackInfoReady = true;
        outer.refreshState();
        // showDialog comes last, once every field that onPrepareDialog reads has been set.
        outer.showDialog(2);
    }
}
