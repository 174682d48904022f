/*
 * Listener for a MetadataTask started for one live-stream AudioItem. A downloaded result is handed
 * with the item to Audio483659.showTrackInfo, and errors -3 and -1 record the string passed with
 * the error, which isNewHtml later compares against.
 */
package com.mivorio.dev805483.app912635;

final class Audio483659$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio483659   outer;
    final AudioItem audioItem;
    Audio483659$TrackInfoDownloadListener(final Audio483659 audio, final AudioItem pAudioItem) {
        this.outer = audio;
        this.audioItem = pAudioItem;
    }
    @Override
    public final void onDownloaded(final DownloadResult trackInfo) {
        // The static helper is needed because the two-argument showTrackInfo is private to
        // Audio483659, and this is a separate class.
        Audio483659.showTrackInfo(this.outer, this.audioItem, trackInfo);
    }
    @Override
    public final void onError(final String source, final int error) {
        // Only these two error codes record the source as lastBadSource. All other errors are
        // ignored.
        if (error == -3 || error == -1) {
            this.outer.lastBadSource = source;
        }
    }
}
