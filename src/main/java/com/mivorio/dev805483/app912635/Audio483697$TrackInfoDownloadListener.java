/*
 * Relays stream-info task callbacks for one audio item back to its Audio483697: loaded info goes
 * to the static showTrackInfo, and some failures store their message on that instance.
 */
package com.mivorio.dev805483.app912635;

final class Audio483697$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483697 audio;
    final AudioItem item;

    Audio483697$TrackInfoDownloadListener(Audio483697 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 info) {
        Audio483697.showTrackInfo(this.audio, this.item, info);
    }

    @Override
    public final void onFailed(String message, int errorCode) {
        // Only error codes -3 and -1 record the message. Any other failure is ignored.
        if (errorCode == -3 || errorCode == -1) {
            // A later matching failure overwrites any earlier stored message.
            this.audio.streamErrorMessage = message;
        }
    }
}
