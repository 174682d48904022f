/*
 * Bridges a TrackInfoDownloader.DownloadListener2 callback to the Podcast_1626919821_1772cc1c4e
 * activity for one item. On completion it passes the item and the result to the static
 * showTrackInfoDialog. On an error it may only store the error text in the activity's lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919821_1772cc1c4e$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final Podcast_1626919821_1772cc1c4e outer;
    final AudioItem item;

    Podcast_1626919821_1772cc1c4e$TrackInfoDownloadListener(Podcast_1626919821_1772cc1c4e outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onComplete(TrackInfo2 trackinfo2) {
        // The track info dialog is shown for the item captured when this listener was created.
        Podcast_1626919821_1772cc1c4e.showTrackInfoDialog(outer, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; all other error codes are
        // ignored.
        if (i == -3 || i == -1) {
            // -1 and -3 are the same numbers StreamInfoTask uses for ERROR_UNREACHABLE and
            // ERROR_NOT_A_STATUS_PAGE.
            outer.lastBadHtml = s;
        }
    }
}
