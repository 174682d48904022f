/*
 * Fills the outer object's track-info fields from the item alone, copying title and description,
 * then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
    final Podcast_1626919749_f204ae507b outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Podcast_1626919749_f204ae507b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // No lookup result is used here, so artist, album, year and shoutcast are cleared and
        // nothing from an earlier track remains.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
