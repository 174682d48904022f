/*
 * Runnable for one AudioItem whose metadata is missing. Static helpers close dialog 3, end the
 * lookup and reset scrolling. The item's title and description go into the track fields, the rest
 * are blanked, and dialog 2 opens.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows track info from the AudioItem alone, with every metadata field blank.
 */
final class Podcast_1626919717_201e2e0806$TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1626919717_201e2e0806 outer;
    final AudioItem item;

    Podcast_1626919717_201e2e0806$TrackInfoFallbackRunnable(Podcast_1626919717_201e2e0806 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Podcast_1626919717_201e2e0806.endTrackInfoLookup(this.outer);
        // Unlike the listener in $TrackInfoLoadedListener, resetTrackInfoScroll runs here before the fields are assigned.
        Podcast_1626919717_201e2e0806.resetTrackInfoScroll(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // Called once every track field is set and before showingTrackInfo flips, the same order
        // as in the loaded listener.
        Podcast_1626919717_201e2e0806.dropTrackInfoDialog(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
