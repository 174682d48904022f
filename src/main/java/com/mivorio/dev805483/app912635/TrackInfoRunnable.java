/*
 * Shows track info built only from the item: closes dialog 3 and the refresh spinner, and prepares
 * the dialog. It then sets the title and description, blanks the other fields, refreshes the views
 * and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoRunnable implements Runnable {
    final Audio609966 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio609966 Audio609966X, AudioItem Item) {
        this.outer = Audio609966X;
        this.item = Item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio609966.dismissRefreshSpinner(this.outer);
        Audio609966.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio609966.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
