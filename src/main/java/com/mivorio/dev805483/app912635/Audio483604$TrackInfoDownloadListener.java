/*
 * Receives the result of a stream-info lookup for one playlist item and hands it to the outer
 * activity. A failure may instead store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio483604$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483604 outer;

    final AudioItem item;

    Audio483604$TrackInfoDownloadListener(Audio483604 audio483604, AudioItem item) {
        this.outer = audio483604;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        // The static helper clears the pending lookup and posts the dialog work to the activity's
        // handler.
        Audio483604.showTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onFailed(String html, int errorResId) {
        // Only error codes -3 and -1 keep the HTML on the outer activity. Other failures are
        // dropped silently.
        if (errorResId == -3 || errorResId == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
