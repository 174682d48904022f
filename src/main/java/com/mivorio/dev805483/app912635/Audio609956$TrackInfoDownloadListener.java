/*
 * Receives the status and result callbacks of one stream metadata fetch started by
 * onPrepareDialog, and hands the final result to Audio609956.showTrackInfo.
 */
package com.mivorio.dev805483.app912635;

final class Audio609956$TrackInfoDownloadListener implements DownloadTask.DownloadListener2 {
    final Audio609956 audio;
    final AudioItem item;

    Audio609956$TrackInfoDownloadListener(Audio609956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Only codes -3 and -1 store the url in errorUrl. Other codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
            // A stored url makes isNewHtml return false, so the next lookup of that stream skips
            // the fetch and shows the empty result.
            this.audio.errorUrl = url;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Audio609956.showTrackInfo(this.audio, this.item, trackInfo);
    }
}
