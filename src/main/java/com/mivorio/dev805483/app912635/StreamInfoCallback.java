/*
 * Passes fetched track info for one audio item to the owner's showTrackInfo; on error it keeps the
 * returned html in owner.lastBadHtml only for codes -3 and -1 and ignores any other code.
 */
package com.mivorio.dev805483.app912635;

final class StreamInfoCallback implements TrackInfoFetcher.Listener {
    final Audio610006 owner;
    final AudioItem audioItem;

    StreamInfoCallback(Audio610006 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        owner.showTrackInfo(audioItem, track);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
