/*
 * Runnable for one AudioItem that has no TrackInfo. It closes dialog 3, resets and notifies
 * through static outer helpers, and writes the item's title and description with the other info
 * fields blank. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the info dialog using only the item's own title and description.
 */
final class Podcast_1626919725_8c934a2a4f$TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1626919725_8c934a2a4f outer;
    final AudioItem item;

    Podcast_1626919725_8c934a2a4f$TrackInfoFallbackRunnable(Podcast_1626919725_8c934a2a4f outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Podcast_1626919725_8c934a2a4f.resetTrackInfo(this.outer);
        // Listeners are notified right after the reset, before the title and description are
        // refilled, so they see the cleared state.
        Podcast_1626919725_8c934a2a4f.notifyTrackInfoChanged(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        // Views are refreshed after all six fields are written and before the flag is set, as in
        // the loaded listener.
        Podcast_1626919725_8c934a2a4f.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
