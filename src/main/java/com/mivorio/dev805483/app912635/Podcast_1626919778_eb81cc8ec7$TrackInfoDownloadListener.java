/*
 * Relays a StreamInfoTask outcome for one AudioItem to the outer activity. A downloaded TrackInfo2
 * goes to the static showTrackInfo together with the activity and the item, and onUrlFound may
 * keep the reported URL in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919778_eb81cc8ec7$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

	final Podcast_1626919778_eb81cc8ec7 outer;
	/**
	 * Final, so each listener reports for exactly one item.
	 */
	final AudioItem item;
	
	Podcast_1626919778_eb81cc8ec7$TrackInfoDownloadListener(
			Podcast_1626919778_eb81cc8ec7 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		Podcast_1626919778_eb81cc8ec7.showTrackInfo(outer, item,  trackInfo);
	}

	@Override
	public final void onUrlFound(String foundUrl, int contentLength) {
		// Only lengths -1 and -3 record the URL in lastBadHtml. Any other length leaves it
		// unchanged.
		if (contentLength == -3 || contentLength == -1) {
			outer.lastBadHtml = foundUrl;
		}
	}
}
