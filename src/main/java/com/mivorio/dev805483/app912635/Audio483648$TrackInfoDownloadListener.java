/*
 * A StreamInfoTask.Listener bound to one Audio483648 and one item. Each onStreamInfo call is
 * passed to the activity's onTrackInfoReady with that item. onStatus may overwrite the activity's
 * single lastErrorPage field, so the last qualifying status wins.
 */
package com.mivorio.dev805483.app912635;

/**
 * Forwards stream info for the captured item. Only status codes -3 and -1 keep their message, in
 * lastErrorPage.
 */
final class Audio483648$TrackInfoDownloadListener implements StreamInfoTask.Listener {
    final Audio483648	    outer;
    final AudioItem		    item;


    Audio483648$TrackInfoDownloadListener(Audio483648 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.outer.onTrackInfoReady(this.item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        if ((code == -3) || (code == -1)) {
            this.outer.lastErrorPage = message;
        }
    }

}
