package com.mivorio.dev805483.app912635;

/**
 * Audio610150's listener for the stream task: shows the stream's status with the item, and
 * remembers the stream's URL when its status page could not be had (codes -3 and -1), so it is
 * not asked again.
 */
final class MetadataListener implements TrackInfoFetcher.Listener {
    final Audio610150 audio;
    final AudioItem item;

    MetadataListener(Audio610150 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo2 info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int code) {
        if (code == -3 || code == -1) {
            audio.lastRequestedUrl = url;
        }
    }
}
