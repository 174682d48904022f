/*
 * Passes a downloaded TrackInfo2 to handleTrackInfoMessage together with the item this listener
 * was made for. On error it records the URL only for result codes -3 and -1.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements DownloadTask.Listener {
    final Audio610114 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio610114 owner, AudioItem item) {
        audio = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        audio.handleTrackInfoMessage(item, result);
    }

    @Override
    public final void onError(String url, int resultCode) {
        // Remember the URL that failed with one of these result codes
        if (resultCode == -3 || resultCode == -1) {
            audio.lastBadUrl = url;
        }
    }
}
