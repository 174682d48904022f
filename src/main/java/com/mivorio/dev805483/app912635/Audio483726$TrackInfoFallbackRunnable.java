/*
 * Runnable that opens dialog 2 for an item using only the item's own title and description. The
 * progress dialog, progress state and info panel are cleared first, and artist, album, year and
 * shoutcast are blanked.
 */
package com.mivorio.dev805483.app912635;

final class Audio483726$TrackInfoFallbackRunnable implements Runnable {
    final Audio483726 outer;
    final AudioItem item;

    Audio483726$TrackInfoFallbackRunnable(Audio483726 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissProgress();
        outer.hideTrackInfoPanel();
        outer.trackInfoTitle = item.title;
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
