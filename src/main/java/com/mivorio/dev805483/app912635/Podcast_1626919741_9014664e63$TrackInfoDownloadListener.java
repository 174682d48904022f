/*
 * Sends a finished StreamInfoTask download for the stored AudioItem back to the outer activity.
 * onTrackInfo calls the static showTrackInfo with the activity, the item and the TrackInfo2.
 * onError may record the HTML in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

/**
 * Tied to one AudioItem. Track info for that item is passed back to the outer instance.
 */
final class Podcast_1626919741_9014664e63$TrackInfoDownloadListener implements
		StreamInfoTask.DownloadListener2 {

	final Podcast_1626919741_9014664e63 outer;
	final AudioItem item;

	Podcast_1626919741_9014664e63$TrackInfoDownloadListener(final Podcast_1626919741_9014664e63 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 ti2) {
		Podcast_1626919741_9014664e63.showTrackInfo(outer, item, ti2);
	}

	@Override
	public final void onError(String html, int processing_error_kind) {
		// Only error kinds -3 and -1 keep the HTML; any other kind leaves lastBadHtml unchanged.
		if (processing_error_kind == -3
				|| processing_error_kind == -1) {
			outer.lastBadHtml = html;
		}
	}

}
