/*
 * Download callback bound to one activity and one item. A loaded result is handed to
 * onGotPlayListInfo together with the item it was started for. An error can at most record the
 * error URL on the activity.
 */
package com.mivorio.dev805483.app912635;

final class Audio483623$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483623 outer;
    final AudioItem audioItem;

    Audio483623$TrackInfoDownloadListener(Audio483623 param, AudioItem item) {
        this.outer = param;
        this.audioItem = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 trackInfo2) {
        outer.onGotPlayListInfo(audioItem, trackInfo2);
    }

    @Override
    public final void onError(String errorUrl, int errorLevel) {
        // Only error levels -3 and -1 record the URL. All other levels are ignored.
        if (errorLevel == -3 || errorLevel == -1) {
            this.outer.lastErrorUrl = errorUrl;
        }
    }
}
