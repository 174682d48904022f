/*
 * Binds one item to its Audio610122 screen, so the task's result and failure reach that screen's
 * handlers for that item.
 */
package com.mivorio.dev805483.app912635;

/**
 * Audio610122's listener for the stream task: shows the stream's status with the item, and
 * remembers the stream's URL when its status page could not be had (codes -3 and -1), so it is
 * not asked again.
 */
final class DeleteCacheTrackInfoCallback implements TrackInfoFetcher.Listener {
    final Audio610122 outer;
    final AudioItem item;

    DeleteCacheTrackInfoCallback(Audio610122 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo2 info) {
        outer.onTrackInfoLoaded(item, info);
    }

    @Override
    public void onError(String url, int code) {
        // Other codes leave lastBadHtml alone; each matching failure overwrites the URL kept
        // before it.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
