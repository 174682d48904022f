/*
 * Forwards the result of a stream-info lookup to the activity, together with the item the listener
 * was built for; on failure it only records the error text for two codes.
 */
package com.mivorio.dev805483.app912635;

final class Audio483682$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483682 activity;
    final AudioItem item;

    Audio483682$TrackInfoDownloadListener(Audio483682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo2 trackInfo) {
        // The item captured at construction goes with the result, so the activity can pair the
        // info with the item whose lookup produced it.
        this.activity.handleStreamInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errorText, int errorCode) {
        // Only codes -3 and -1 record the text on the activity; other codes are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.streamErrorText = errorText;
        }
    }
}
