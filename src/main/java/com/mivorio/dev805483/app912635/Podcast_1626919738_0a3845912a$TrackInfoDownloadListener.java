/*
 * Callback for a StreamInfoTask download tied to one AudioItem of the outer activity. onStreamInfo
 * forwards the TrackInfo2 and the stored item to the static showTrackInfo, which takes the
 * activity as an explicit argument. onFailure touches nothing but lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class     Podcast_1626919738_0a3845912a$TrackInfoDownloadListener               
    implements StreamInfoTask.DownloadListener2 {
    private final  Podcast_1626919738_0a3845912a            outer;
    private final  AudioItem item;

             Podcast_1626919738_0a3845912a$TrackInfoDownloadListener(Podcast_1626919738_0a3845912a activity, AudioItem audioItem)
    {
        super();
        this.outer = activity;
        this.

        item = audioItem;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 trackInfo2) {
        // The item is the one fixed at construction, so a late result is shown for the entry that
        // asked for it.
        Podcast_1626919738_0a3845912a.showTrackInfo(outer, item, trackInfo2);
    }

    @Override
    public final void onFailure(String body, int code) {
        // Failure codes other than -3 and -1 are ignored. Only these two keep the response body in
        // lastBadHtml.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = body;
        }
    }
}
