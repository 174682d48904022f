/*
 * Receives StreamInfoTask results for one item: track info goes straight to owner.showTrackInfo,
 * and errors at most record the returned HTML.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483732 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio483732 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int response) {
        // Only response codes -3 and -1 keep the HTML in owner.lastBadHtml; any other code is
        // ignored.
        switch (response) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
