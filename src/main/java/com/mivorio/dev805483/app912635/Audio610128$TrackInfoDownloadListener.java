/*
 * Forwards a metadata download's outcome to the Audio610128 screen. A finished download goes to
 * showTrackInfo together with the item given at construction. Status reports with code -3 or -1
 * leave their HTML in the outer lastBadHtml field.
 */
package com.mivorio.dev805483.app912635;

final class Audio610128$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio610128 outer;
    final AudioItem item;

    Audio610128$TrackInfoDownloadListener(Audio610128 audio610128, AudioItem audioItem) {
        this.outer = audio610128;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        this.outer.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String html, int result) {
        // Only results -3 and -1 keep the HTML; a later one of these replaces the earlier.
        if (result == -3 || result == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
