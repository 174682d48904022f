/*
 * Connects a StreamInfoTask for one live-stream item to Audio483694. A finished lookup goes to the
 * static showTrackInfo, which clears the task and swaps the dialogs on the activity's handler. An
 * error with code -3 or -1 stores its message in trackInfoError, which onPrepareDialog compares
 * with a stream's uri before it starts another fetch.
 */
package com.mivorio.dev805483.app912635;

final class Audio483694$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483694 outer;
    final AudioItem audio;

    Audio483694$TrackInfoDownloadListener(final Audio483694 outer, final AudioItem audio) {
        this.outer = outer;
        this.audio = audio;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2) {
        Audio483694.showTrackInfo(this.outer, this.audio, trackInfo2);
    }

    @Override
    public final void onError(final String errorMessage, final int n) {
        // Only error codes -3 and -1 store the message in trackInfoError. Any other code leaves
        // the previous value unchanged.
        if (n == -3 || n == -1) {
            this.outer.trackInfoError = errorMessage;
        }
    }
}
