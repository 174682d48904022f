/*
 * Binds a track-info download callback to one Audio483607 and one AudioItem, forwarding loaded
 * info with that item to showTrackInfo and storing failing URLs for codes -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio483607$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final Audio483607 audio;
    final AudioItem item;

    Audio483607$TrackInfoDownloadListener(Audio483607 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 info2) {
        // Passes the loaded info on together with the item it belongs to.
        Audio483607.showTrackInfo(this.audio, this.item, info2);
    }

    @Override
    public final void onError(String url, int i) {
        // Only codes -3 and -1 record the URL; other error codes are ignored.
        if (i == -3 || i == -1) {
            // Each matching error overwrites the previous URL.
            this.audio.lastBadHtml = url;
        }
    }
}
