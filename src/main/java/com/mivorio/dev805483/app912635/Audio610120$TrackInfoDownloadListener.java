/*
 * Receives the outcome of a MetadataTask download for one AudioItem on behalf of Audio610120. A
 * DownloadResult goes to outer.showTrackInfo with the captured item, and codes -1 and -3 keep the
 * message.
 */
package com.mivorio.dev805483.app912635;

final class Audio610120$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
    final Audio610120 outer;
    final AudioItem item;

    Audio610120$TrackInfoDownloadListener(Audio610120 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult trackInfo) {
        // The item captured at construction is paired with the result here.
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String localizedMessage, int code) {
        // Codes other than -1 and -3 are ignored. The -3 case has no break, but it is last, so
        // nothing falls through.
        switch (code) {
            case -1: {
                // Each kept message overwrites the previous one, so errorMessage holds only the
                // latest -1 or -3 error.
                this.outer.errorMessage = localizedMessage;
                break;
            }
            case -3: {
                this.outer.errorMessage = localizedMessage;
            }
        }
    }
}
