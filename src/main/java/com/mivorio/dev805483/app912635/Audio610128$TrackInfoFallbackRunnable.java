/*
 * Handles a track-info lookup on Audio610128 that ends without metadata. It closes progress dialog
 * 3, clears the progress state, fills the info fields from the item alone and opens dialog 2, so
 * the item given at construction is the only data source.
 */
package com.mivorio.dev805483.app912635;

final class Audio610128$TrackInfoFallbackRunnable implements Runnable {
    final Audio610128 outer;
    final AudioItem item;

    Audio610128$TrackInfoFallbackRunnable(Audio610128 audio610128, AudioItem audioItem) {
        this.outer = audio610128;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's title and description, every other field left
        // blank.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoProgress();
        // Unlike the info listener, the dialog is prepared here before the fields are set.
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        // The flag is set before showDialog(2), so the outer activity already counts the sheet as
        // open when the dialog is shown.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
