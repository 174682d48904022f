/*
 * Forwards download callbacks for one AudioItem to an Audio610002: parsed track info goes to
 * processTrackInfo, and for status codes -1 or -3 the response body is kept in errorHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Audio610002 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio610002 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        audio.processTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String html, int statusCode) {
        // Any other status code leaves errorHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            audio.errorHtml = html;
        }
    }
}
