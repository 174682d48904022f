/*
 * Callback handed to a ShoutcastInfoTask for one AudioItem of an Audio610149 screen. A downloaded
 * result goes to the screen's showTrackInfo, which posts the dialog change. Error codes -3 and -1
 * store the returned text in lastBadHtml, and isDifferentFromLast later compares that text with a
 * stream URI.
 */
package com.mivorio.dev805483.app912635;

final class Audio610149$TrackInfoDownloadListener
implements StreamInfoTask.DownloadListener2 {
    final Audio610149 outer;
    final AudioItem item;

    Audio610149$TrackInfoDownloadListener(Audio610149 audio610149, AudioItem audioItem) {
        this.outer = audio610149;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
