/*
 * Listens for one item's stream-info lookup on an Audio483590 screen. Parsed info goes to
 * Audio483590.showTrackInfo together with that item, and a raw response may be kept on the screen.
 */
package com.mivorio.dev805483.app912635;

final class Audio483590$TrackInfoDownloadListener implements StreamInfoTask.Listener {
    final Audio483590 outer;
    /**
     * Fixed at construction, so each lookup needs its own listener instance.
     */
    final AudioItem item;

    Audio483590$TrackInfoDownloadListener(Audio483590 audio483590, AudioItem audioItem) {
        this.outer = audio483590;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo trackInfo) {
        Audio483590.showTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only codes -3 and -1 keep the response text as streamInfoMessage. Other codes leave it
        // untouched.
        if (code == -3 || code == -1) {
            this.outer.streamInfoMessage = html;
        }
    }
}
