/*
 * TrackInfoListener bound to one AudioItem. It closes dialog 3, resets the outer info state, and
 * takes title and description from the item and artist, album and year from the TrackInfo. It then
 * refreshes the views, notifies and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the info fields for one item from its TrackInfo, then shows dialog 2.
 */
final class Podcast_1626919725_8c934a2a4f$TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast_1626919725_8c934a2a4f outer;
    final AudioItem item;

    Podcast_1626919725_8c934a2a4f$TrackInfoLoadedListener(Podcast_1626919725_8c934a2a4f outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Only the reset runs before the fields here; unlike the fallback runnable,
        // notifyTrackInfoChanged is not called at this point.
        Podcast_1626919725_8c934a2a4f.resetTrackInfo(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // This field is always cleared, whether or not trackInfo is present.
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Podcast_1626919725_8c934a2a4f.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        // Listeners are notified only after every field is set, so they never see a partly filled
        // state.
        Podcast_1626919725_8c934a2a4f.notifyTrackInfoChanged(this.outer);
        // Dialog 2 opens last, after the notification.
        this.outer.showDialog(2);
    }
}
