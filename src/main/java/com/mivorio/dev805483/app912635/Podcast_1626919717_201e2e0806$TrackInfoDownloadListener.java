/*
 * Listener created for one AudioItem and handed to a StreamInfoTask. It holds the outer activity
 * and the item, so onResult can pass both to the static showTrackInfo without reading any other
 * state.
 */
package com.mivorio.dev805483.app912635;

/**
 * Receives the stream info result for one AudioItem and passes it to showTrackInfo on the outer
 * activity.
 */
final class Podcast_1626919717_201e2e0806$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Podcast_1626919717_201e2e0806 outer;
    final AudioItem item;

    Podcast_1626919717_201e2e0806$TrackInfoDownloadListener(Podcast_1626919717_201e2e0806 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev805483.app912635.StreamInfoTask.DownloadListener2
    public final void onResult(TrackInfo2 trackInfo2) {
        Podcast_1626919717_201e2e0806.showTrackInfo(this.outer, this.item, trackInfo2);
    }

    @Override // com.mivorio.dev805483.app912635.StreamInfoTask.DownloadListener2
    public final void onFailure(String result, int statusCode) {
        // Only status codes -3 and -1 keep the returned text in lastBadHtml. Any other failure
        // code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            // Plain assignment, so a later matching failure replaces the earlier text.
            this.outer.lastBadHtml = result;
        }
    }
}
