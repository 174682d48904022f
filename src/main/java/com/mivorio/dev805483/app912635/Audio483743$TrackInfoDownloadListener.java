/*
 * Forwards download events for one track to its owner: chosen status text is stored in the owner's
 * lastHtml, and the final result goes to showTrackInfo with the stored item.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements Downloader.Listener {

    final Audio483743 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio483743 audio, AudioItem assignment) {
        owner = audio;
        item = assignment;
    }

    @Override
    public final void onStatus(String text, int resultCode) {
        // Keeps the text only for the result codes -3 and -1.
        if (resultCode == -3 || resultCode == -1) {
            owner.lastHtml = text;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo (item, result);
    }
}
