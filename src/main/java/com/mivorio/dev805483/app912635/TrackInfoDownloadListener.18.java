/*
 * Forwards downloaded track info, with the item, to Audio610124.onTrackInfoDownloaded, and keeps
 * raw response HTML on the activity only for two file-type codes.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	final Audio610124 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio610124 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        Audio610124.onTrackInfoDownloaded(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onResponse(String html, int fileType) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (fileType == -3 || fileType == -1) {
            activity.lastBadHtml = html;
        }
    }
}
