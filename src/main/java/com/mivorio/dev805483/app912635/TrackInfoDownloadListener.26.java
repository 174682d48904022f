/*
 * Passes a track-info download back to the outer object: a finished download is shown for the
 * stored item, and raw HTML from two event codes is kept in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Podcast_1626919749_f204ae507b outer;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast_1626919749_f204ae507b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onDownloadEvent(String html, int event) {
        // keep the raw HTML for event codes -3 and -1
        switch (event) {
            // Both codes share one assignment by falling through; any other event code is ignored.
            case -3:
            case -1:
                outer.lastBadHtml = html;
        }
    }
}
