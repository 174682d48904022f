/*
 * Opens Audio610120's track info dialog 2 for one AudioItem without downloaded data. It writes the
 * outer's shared trackInfo fields, which updateTrackInfoViews reads.
 */
package com.mivorio.dev805483.app912635;

final class Audio610120$TrackInfoFallbackRunnable implements Runnable {
    final Audio610120 outer;
    final AudioItem item;

    Audio610120$TrackInfoFallbackRunnable(Audio610120 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the dialog without track data. Artist, album, year and shoutcast are blanked, while
     * title and description come from the item.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissLoading();

        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Runs after every field is set, so the views show this item's values and not ones left by
        // an earlier lookup.
        outer.updateTrackInfoViews();

        // The flag is set before showDialog, so it is already true when dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
