/*
 * Connects a stream info download to one Audio610143 screen. The listener keeps the activity and
 * the item it was created for. onResult passes a TrackInfo2 result to showTrackInfo together with
 * that item, so the activity knows which track the info belongs to. onError only ever touches
 * lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

/**
 * Download listener that shows the fetched stream info for one item.
 */
final class Audio610143$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio610143 audio;
    final AudioItem item;

    Audio610143$TrackInfoDownloadListener(Audio610143 audio610143, AudioItem audioItem) {
        this.audio = audio610143;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev805483.app912635.StreamInfoTask.DownloadListener2
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override // com.mivorio.dev805483.app912635.StreamInfoTask.DownloadListener2
    public final void onError(String debug, int error_status) {
        // Only statuses -3 and -1 keep the debug text in lastBadHtml; other errors are dropped.
        if (error_status == -3 || error_status == -1) {
            this.audio.lastBadHtml = debug;
        }
    }
}
