/*
 * Receives the result of a track info download for one AudioItem on behalf of an Audio610148
 * screen. A successful result goes to the screen's static showTrackInfo together with the stored
 * item. A failure can leave the returned string on the screen.
 */
package com.mivorio.dev805483.app912635;

final class Audio610148$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    final Audio610148 activity;
    final AudioItem item;

    Audio610148$TrackInfoDownloadListener(Audio610148 audio610148, AudioItem audioitem) {
        activity = audio610148;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackinfo2) {
        Audio610148.showTrackInfo(activity, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string in lastBadHtml; every other error code is ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
