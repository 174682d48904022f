/*
 * Forwards TrackInfoDownloader results for one AudioItem to the Audio483597 activity: a completed
 * download goes to onTrackInfoLoaded, while a failure with code -3 or -1 stores the returned
 * string in lastBadHtml and other failure codes are ignored.
 */
package com.mivorio.dev805483.app912635;

final class ItemDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final Audio483597 activity;
    final AudioItem item;

    ItemDownloadListener(Audio483597 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(TrackInfo2 result) {
        activity.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onDownloadFailed(String resultString, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            activity.lastBadHtml = resultString;
        }
    }
}
