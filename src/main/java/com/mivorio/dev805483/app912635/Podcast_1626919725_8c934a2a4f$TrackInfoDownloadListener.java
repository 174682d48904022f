/*
 * StreamInfoTask.Listener bound to one AudioItem. onTrackInfo passes the StreamTrackInfo with that
 * item to the outer showTrackInfo; onResult may store the returned HTML.
 */
package com.mivorio.dev805483.app912635;

/**
 * Stream listener for one item. It forwards track info and records the HTML for some results.
 */
final class Podcast_1626919725_8c934a2a4f$TrackInfoDownloadListener implements StreamInfoTask.Listener {
    final Podcast_1626919725_8c934a2a4f outer;
    final AudioItem item;

    Podcast_1626919725_8c934a2a4f$TrackInfoDownloadListener(Podcast_1626919725_8c934a2a4f outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamTrackInfo trackInfo) {
        // An instance call on the outer object with this listener's own item, so the info is tied
        // to the item it was created for.
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onResult(String commitedHtml, int result) {
        // Only results -3 and -1 store the HTML in lastBadHtml. Any other result leaves the
        // previous value in place.
        if (result == -3 || result == -1)
            this.outer.lastBadHtml = commitedHtml;
    }
}
