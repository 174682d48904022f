/*
 * Callback bound to one AudioItem for a StreamInfoTask lookup. A successful result goes to the
 * outer screen's showTrackInfo with that item; an error can at most record its text.
 */
package com.mivorio.dev805483.app912635;

/**
 * Receives the stream info result for one item and passes it to the outer screen.
 */
final class Podcast_1626919697_702a27bdee$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Podcast_1626919697_702a27bdee outer;
    final AudioItem item;

    Podcast_1626919697_702a27bdee$TrackInfoDownloadListener(Podcast_1626919697_702a27bdee outerInstance, AudioItem audioItem) {
        this.outer = outerInstance;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(TrackInfo2 trackInfo2) {
        this.outer.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String text, int code) {
        // Only codes -3 and -1 keep the text. Other errors are ignored here.
        if (code == -3 || code == -1) {
            // Plain assignment, so only the most recent matching error text is kept.
            this.outer.lastBadHtml = text;
        }
    }
}
