/*
 * Connects a TrackInfoFetcher download to the Audio483705 activity for one item. Results go to
 * onTrackInfo together with that item, and failures can only record html on the activity.
 */
package com.mivorio.dev805483.app912635;

/**
 * On failure, the html is kept only for error codes -3 and -1; other failures are dropped.
 */
final class Audio483705$TrackInfoDownloadListener implements TrackInfoFetcher.DownloadListener2 {

	Audio483705$TrackInfoDownloadListener(Audio483705 outer$, AudioItem item) {
		this.outer = outer$;
		this.item = item;
	}

	final Audio483705 outer;
	final AudioItem item;

	@Override
	public final void onDownloadResult(TrackInfo2 trackInfo) {
		this.outer.onTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onDownloadFailure(String html, int error) {
		if (error == -3 || error == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
