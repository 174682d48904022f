/*
 * Passes the outcome of one stream info download to an Audio483665 screen. A result goes to
 * showTrackInfo together with the item this listener was built for. An error can only store its
 * message on the screen, and does so just for two codes.
 */
package com.mivorio.dev805483.app912635;

final class Audio483665$TrackInfoDownloadListener implements StreamInfoTask.ResultListener {
    final Audio483665 audio;
    final AudioItem item;

    Audio483665$TrackInfoDownloadListener(Audio483665 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The item captured at construction goes along with the result, so the screen shows the
        // info for the row that asked for it.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped without
        // any effect.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = message;
        }
    }
}
