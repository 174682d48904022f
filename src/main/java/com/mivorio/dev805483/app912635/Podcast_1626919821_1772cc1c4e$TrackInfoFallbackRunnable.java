/*
 * Runnable for one captured item that shows dialog 2 filled only from the item. It closes dialog 3
 * and restarts the refresh animation through the activity's static helpers. It then blanks artist,
 * album, year and shoutcast, refreshes the text and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919821_1772cc1c4e$TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1626919821_1772cc1c4e outer;
    final AudioItem item;

    Podcast_1626919821_1772cc1c4e$TrackInfoFallbackRunnable(Podcast_1626919821_1772cc1c4e outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same result as a load with no track info: only the item's title and description are
        // shown.
        outer.removeDialog(3);
        Podcast_1626919821_1772cc1c4e.stopRefreshAnimation(outer);
        // Stopping and then starting restarts the refresh animation.
        Podcast_1626919821_1772cc1c4e.startRefreshAnimation(outer);
        outer.trackInfoTitle = item.title;
        // Blanked so that values from an earlier item don't stay in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Called after all six fields are set.
        Podcast_1626919821_1772cc1c4e.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
