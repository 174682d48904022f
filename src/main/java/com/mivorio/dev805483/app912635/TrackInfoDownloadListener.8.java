/*
 * Relays track-info download callbacks for one AudioItem to its Audio483734 owner: results go to
 * showDownloadedTrackInfo.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final AudioItem item;
    final Audio483734 owner;

    TrackInfoDownloadListener(Audio483734 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 info) {
        this.owner.showDownloadedTrackInfo(this.item, info);
    }

    @Override
    public final void onDownloadStatus(String message, int code) {
        // Only codes -3 and -1 store the message; any other code leaves the earlier one in place.
        if(code == -3 || code == -1) {
            this.owner.mTrackInfoStatusMessage = message;
        }

    }
}
