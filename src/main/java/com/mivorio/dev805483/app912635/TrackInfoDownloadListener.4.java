/*
 * Receives the callbacks of a StreamInfoTask download for one AudioItem. It records some error
 * messages on the owner and passes downloaded track info, together with the item, to
 * Audio483621.access$3300.
 */
package com.mivorio.dev805483.app912635;

    final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
        private final AudioItem item;
        private final Audio483621 owner;

        TrackInfoDownloadListener(Audio483621 owner, AudioItem audioItem) {
            this.owner = owner;
            item = audioItem;
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Only error codes -3 and -1 keep their message.
            if (errorCode == -3 || errorCode == -1) {
                // Any other code leaves streamErrorMessage unchanged, so an earlier message stays.
                owner.streamErrorMessage = message;
            }
        }

        @Override
        public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
            Audio483621.access$3300(owner, item, trackInfo2);
        }
    }
