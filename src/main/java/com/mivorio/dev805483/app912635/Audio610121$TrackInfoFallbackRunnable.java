/*
 * Fallback for showing track info when no details are available: run as a Runnable, it ends the
 * lookup through static helpers on Audio610121, fills the info fields from the AudioItem alone and
 * opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Runnable that opens the info dialog for an item with only its title and source.
 */
final class Audio610121$TrackInfoFallbackRunnable implements Runnable {
    final Audio610121 outer;
    final AudioItem item;

    Audio610121$TrackInfoFallbackRunnable(Audio610121 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is taken down before the info dialog opens.
        this.outer.removeDialog(3);
        Audio610121.endTrackInfoLookup(this.outer);
        Audio610121.resetTrackInfoScroll(this.outer);
        this.outer.infoTitle = this.item.title;
        // Artist, album, genre and comment are blanked so earlier values do not show.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.source;
        Audio610121.applyTrackInfoFields(this.outer);
        this.outer.showingInfo = true;
        this.outer.showDialog(2);
    }
}
