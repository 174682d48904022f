/*
 * Connects a metadata download to the Audio610129 activity for one AudioItem: the final result
 * goes to onTrackInfoDownloaded, and status updates may store text in trackInfoHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio610129 activity;
    final AudioItem audioItem;

    TrackInfoDownloadListener(Audio610129 audio610129, AudioItem audioItem) {
        this.activity = audio610129;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio610129.onTrackInfoDownloaded(this.activity, this.audioItem, result);
    }

    @Override
    public final void onDownloadStatus(String html, int downloadMode) {
        // only these modes keep the received text
        if (downloadMode == -3 || downloadMode == -1) {
            activity.trackInfoHtml = html;
        }
    }
}
