/*
 * Adapts TrackInfoDownloader.DownloadListener2 callbacks for one AudioItem to the outer activity.
 * onTrackInfo passes the TrackInfo2 and the stored item to showTrackInfo, and onStatus may record
 * the html text in lastBad7Html. The two private final fields are fixed at construction.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919790_0f376aebbf$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
    private final Podcast_1626919790_0f376aebbf outer;
    private final AudioItem item;

    Podcast_1626919790_0f376aebbf$TrackInfoDownloadListener(Podcast_1626919790_0f376aebbf podcast, AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned html on the outer activity. Other codes
        // are ignored.
        if ((statusCode == -3) || (statusCode == -1)) {
            outer.lastBad7Html = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }
}
