package com.mivorio.dev805483.app912635;

/**
 * Shows the info dialog using only the item's own title and description.
 */
final class Podcast_1626919725_8c934a2a4f$17 implements Runnable {
    final Podcast_1626919725_8c934a2a4f outer_Podcast_1626919725_8c934a2a4f;
    final AudioItem item;

    Podcast_1626919725_8c934a2a4f$17(Podcast_1626919725_8c934a2a4f outer, AudioItem audioItem) {
        this.outer_Podcast_1626919725_8c934a2a4f = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer_Podcast_1626919725_8c934a2a4f.removeDialog(3);
        Podcast_1626919725_8c934a2a4f.resetTrackInfo(this.outer_Podcast_1626919725_8c934a2a4f);
        // Listeners are notified right after the reset, before the title and description are
        // refilled, so they see the cleared state.
        Podcast_1626919725_8c934a2a4f.notifyTrackInfoChanged(this.outer_Podcast_1626919725_8c934a2a4f);
        this.outer_Podcast_1626919725_8c934a2a4f.infoTitle = this.item.title;
        this.outer_Podcast_1626919725_8c934a2a4f.infoArtist = "";
        this.outer_Podcast_1626919725_8c934a2a4f.infoAlbum = "";
        this.outer_Podcast_1626919725_8c934a2a4f.infoYear = "";
        this.outer_Podcast_1626919725_8c934a2a4f.infoShoutcast = "";
        this.outer_Podcast_1626919725_8c934a2a4f.infoDescription = this.item.description;
        Podcast_1626919725_8c934a2a4f.refreshTrackInfoViews(this.outer_Podcast_1626919725_8c934a2a4f);
        this.outer_Podcast_1626919725_8c934a2a4f.showingTrackInfo = true;
        this.outer_Podcast_1626919725_8c934a2a4f.showDialog(2);
    }
}
