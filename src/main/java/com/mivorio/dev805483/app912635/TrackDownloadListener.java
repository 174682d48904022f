/*
 * Callback for StreamInfoTask: it passes track info to the activity's dialog and keeps the HTML of
 * failed downloads for two response codes.
 */
package com.mivorio.dev805483.app912635;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Podcast_1626919721_0d8be25b6f outer;
    private final AudioItem item;

    TrackDownloadListener(Podcast_1626919721_0d8be25b6f activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        outer.showTrackInfoDialog(outer, item, result);
    }

    @Override
    public final void onDownloadFailed(String html, int responseCode) {
        // Only codes -3 and -1 store the HTML; other failures are ignored.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
