/*
 * Relays a stream info download result for one AudioItem back to its Audio610121 screen, passing
 * the item along with the track info to a static method of that screen.
 */
package com.mivorio.dev805483.app912635;

/**
 * Listener that forwards stream track info for one item to its outer screen.
 */
final class Audio610121$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio610121 outer;
    final AudioItem item;

    Audio610121$TrackInfoDownloadListener(Audio610121 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audio610121.showTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 keep their message. Other codes are dropped silently.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            // The message is only stored on the screen, not shown, and a later matching error
            // overwrites it.
            this.outer.lastErrorMessage = error;
        }
    }
}
