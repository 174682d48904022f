/*
 * Forwards the outcome of a StreamInfoTask download for one AudioItem to the outer activity. A
 * TrackInfo2 goes to handleStreamInfo, and a failure with status -1 or -3 keeps the returned text
 * in lastBadHtml. The listener holds only the two final references set in its constructor.
 */
package com.mivorio.dev805483.app912635;

/*package*/ final class Podcast_1626919752_f45467fbf8$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final Podcast_1626919752_f45467fbf8 outer;
    /**
     * Final, so a listener can only ever report for the item it was built with.
     */
    final AudioItem item;

    Podcast_1626919752_f45467fbf8$TrackInfoDownloadListener(final Podcast_1626919752_f45467fbf8 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev805483.app912635.StreamInfoTask.DownloadListener2
    public final void onDownloaded(final TrackInfo2 t) {
        // Passes the item captured at creation, so the result stays tied to the request that
        // started it.
        this.outer.handleStreamInfo(this.item, t);
    }

    @Override // com.mivorio.dev805483.app912635.StreamInfoTask.DownloadListener2
    public final void onDownloadFailed(final String html, final int status) {
		// Other failure codes leave lastBadHtml unchanged, so it may still hold the page from an
		// earlier failure.
		if (status == -1 || status == -3) {
			//
			// HTML page returned instead of track info, keep it
			//
			this.outer.lastBadHtml = html;
		}

    }
}
