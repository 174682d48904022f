/*
 * Receives the outcome of a StreamInfoTask for one Audio483708 live stream item. A TrackInfo2
 * result goes to Audio483708.showTrackInfo, which posts the dialog swap to the UI handler. Status
 * reports only touch streamErrorMessage.
 */
package com.mivorio.dev805483.app912635;

final class Audio483708$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio483708 owner;
    final AudioItem item;

    Audio483708$TrackInfoDownloadListener(Audio483708 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackInfo2 info) {
        Audio483708.showTrackInfo(this.owner, this.item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only status codes -3 and -1 store the message as the stream error; every other code is
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.streamErrorMessage = message;
        }

    }
}
