/*
 * Passes downloaded stream info, together with its item, to the podcast's showTrackInfo. Errors
 * only store the returned text, and only for statuses -3 and -1. Any other status is ignored.
 */
package com.mivorio.dev805483.app912635;

final class StreamInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Podcast_1626919706_b30ce800f8 podcast;
	final AudioItem item;
	
	StreamInfoDownloadListener(Podcast_1626919706_b30ce800f8 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfoDownloaded(TrackInfo2 trackInfo) {
		podcast.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String jsoup, int errorStatus) {
		if (errorStatus == -3 || errorStatus == -1) {
			podcast.lastBadHtml = jsoup;
		}
	}
}
