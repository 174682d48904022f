/*
 * Passes a track-info download result to the owner for the stored item; errors -3 and -1 keep the
 * returned HTML in owner.lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio610127 owner;
    final AudioItem item;
    TrackInfoDownloadListener(Audio610127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }
    @Override
    public final void onError(String html, int error) {
        // Other error codes leave lastBadHtml unchanged.
        if(error==-3 || error==-1) owner.lastBadHtml = html;
    }
}
