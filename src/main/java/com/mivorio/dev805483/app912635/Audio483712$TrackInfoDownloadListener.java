/*
 * Callback passed to a StreamInfoTask for one audio item. Received track info is handed to the
 * owner's showTrackInfo. The download string is kept as the owner's lastBadHtml when the status
 * code is -3 or -1.
 */
package com.mivorio.dev805483.app912635;

final class Audio483712$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483712 owner;
    final AudioItem item;
    
    Audio483712$TrackInfoDownloadListener(final Audio483712 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo2 trackInfo2) {
        Audio483712.showTrackInfo(this.owner, this.item, trackInfo2);
    }

    @Override
    public final void onDownloadStatus(String s, int n) {
        // Any other status code leaves lastBadHtml as it was.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
