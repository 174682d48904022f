/*
 * Runnable for one AudioItem that resets the outer screen's track info state, writes the item's
 * title and description, blanks the other fields and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows track info from the item alone when there is no metadata.
 */
final class Podcast_1626919697_702a27bdee$TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1626919697_702a27bdee outer;
    final AudioItem item;

    Podcast_1626919697_702a27bdee$TrackInfoFallbackRunnable(Podcast_1626919697_702a27bdee outerInstance, AudioItem audioItem) {
        this.outer = outerInstance;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Reset and dialog preparation both come before any field is written, the reverse of the
        // loaded listener, where preparation comes last.
        this.outer.resetTrackInfoState();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier track do not
        // show.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Runs once all six fields hold this item's values; showingTrackInfo is still unset at
        // this point.
        this.outer.updateTrackInfoDisplay();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
