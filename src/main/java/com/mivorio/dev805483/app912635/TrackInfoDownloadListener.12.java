/*
 * Hands downloaded info for item to audio through access$3300. From status updates it keeps only
 * the message, in audio.errorMessage.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio609975 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio609975 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onInfoDownloaded(TrackInfo2 info) {
        Audio609975.access$3300(audio, item, info);
    }

    @Override
    public final void onStatus(String message, int statusCode) {
        // Codes -3 and -1 share this branch; any other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                audio.errorMessage = message;
                return;
            default:
                return;
        }
    }
}
