/*
 * Passes the outcome of a StreamInfoTask lookup back to Audio483726 for one AudioItem. A track
 * info result goes to showTrackInfo together with that item, and some status results record the
 * url on the activity.
 */
package com.mivorio.dev805483.app912635;

final class Audio483726$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483726 outer;
    final AudioItem item;

    Audio483726$TrackInfoDownloadListener(Audio483726 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onResult(String url, int result) {
        // Only results -3 and -1 store the url in lastTrackHtml. Any other result leaves it
        // unchanged.
        if (result == -3 || result == -1) {
            outer.lastTrackHtml = url;
        }
    }
}
