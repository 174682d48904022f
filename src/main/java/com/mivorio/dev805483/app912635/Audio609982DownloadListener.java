package com.mivorio.dev805483.app912635;

/**
 * Passes the metadata download outcome for one item back to the Audio609982 instance.
 */
final class Audio609982DownloadListener implements MetadataTask.DownloadListener2 {
    final Audio609982 audio;
    final AudioItem item;

    Audio609982DownloadListener(Audio609982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * @param result Successful result
     */
    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio609982.showTrackInfo(audio, item, result);
    }

    /**
     * @param  errorMsg Error message
     * @param  errorType Type of errorMsg
     */
    @Override
    public final void onError(String errorMsg, int errorType) {
        // Only error types -3 and -1 keep their message
        if (errorType == -3
            || errorType == -1
            ) {
            // For any other error type, trackInfoError keeps its previous value.
            audio.trackInfoError = errorMsg;
        }
    }
}
