/*
 * Forwards a finished track info download to Audio609966.showTrackInfo for the stored item. For
 * the error codes -3 and -1 only, it keeps the returned HTML in the outer lastBadHtml field.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio609966 outer;
    final AudioItem item;

    TrackInfoDownloadListener(Audio609966 outerInstance, AudioItem aItem) {
        outer = outerInstance;
        item = aItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 t) {
        Audio609966.showTrackInfo(outer, item, t);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
