/*
 * Passes stream info for one AudioItem to the activity's showTrackInfo. It records the URL as
 * lastBadUrl when a download ends with code -3 or -1 and ignores other codes.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final  AudioItem item;

    TrackInfoDownloadListener(Audio483751 activity_, AudioItem item_) {

        activity = activity_;
        item = item_;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadResult(String url, int downloadCode) {
        if ((downloadCode == -3) || (downloadCode == -1)) {
            activity.lastBadUrl = url;
        }
    }

    private final Audio483751 activity;
}
