/*
 * Receives StreamMetadataReader callbacks for one audio item. Metadata goes with the item to
 * handleStreamMetadata, and an error response may be kept in lastError.
 */
package com.mivorio.dev805483.app912635;

/**
 * Passes stream metadata for one audio item to the outer object.
 */
final class Podcast_1626919781_743f34770d$TrackInfoDownloadListener implements StreamMetadataReader.Listener {
    final Podcast_1626919781_743f34770d outer;
    /**
     * Final, so every metadata callback refers to the item given at construction.
     */
    final AudioItem target;

    Podcast_1626919781_743f34770d$TrackInfoDownloadListener(Podcast_1626919781_743f34770d podcast_1626919781_743f34770d, AudioItem audioitem) {
        super();
        outer = podcast_1626919781_743f34770d;
        target = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        outer.handleStreamMetadata(target, metadata);
    }

    @Override
    public final void onError(String response, int code) {
        // only these error codes keep the response
        if (code == -3 || code == -1) {
            // A later error with one of these codes overwrites the response stored earlier.
            outer.lastError = response;
        }
    }
}
