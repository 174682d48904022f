/*
 * Adapts StreamInfoTask callbacks for the activity. onTrackInfo goes through the static
 * Audio610139.showTrackInfo, which clears the lookup and posts the dialog update. onStatus may
 * record the message in streamMessage, which isNewBadHtml later compares with stream URIs.
 */
package com.mivorio.dev805483.app912635;

/**
 * Bound to one item; track info is handed to the owner together with that item.
 */
final class Audio610139$TrackInfoDownloadListener
        implements StreamInfoTask.DownloadListener2 {
    final AudioItem item;
    final Audio610139 owner;

    Audio610139$TrackInfoDownloadListener(Audio610139 audio610139, AudioItem audioItem) {
        this.owner = audio610139;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio610139.showTrackInfo(this.owner, this.item, trackInfo2);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only these status codes keep their message
        if (code == -3 || code == -1) {
            this.owner.streamMessage = message;
        }
    }
}
