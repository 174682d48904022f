/*
 * Passes the outcome of a stream metadata lookup for one item back to the activity. A result goes
 * to Audio483599.showTrackInfo with the item captured at construction. An error only records its
 * message in metadataError, which isNewBadHtml later compares with a stream URI.
 */
package com.mivorio.dev805483.app912635;

final class Audio483599$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio483599 audio;
    final AudioItem item;

    Audio483599$TrackInfoDownloadListener(Audio483599 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
        Audio483599.showTrackInfo(this.audio, this.item, trackInfo2);
    }

    @Override
    public void onError(String message, int code) {
        // Only error codes -3 and -1 store the message in metadataError; any other code is
        // dropped.
        if (code == -3 || code == -1) {
            this.audio.metadataError = message;
        }
    }
}
