/*
 * Receives download callbacks for one audio item. On error code -3 or -1 it stores the returned
 * HTML on the outer screen. A result goes to showTrackInfo together with the item.
 */
package com.mivorio.dev805483.app912635;

final class PodcastDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	private final AudioItem item;
	final Podcast_1626919785_879254cc21 outer;

	PodcastDownloadListener(Podcast_1626919785_879254cc21 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3
				|| code == -1)
			this.outer.lastBad7Html = html;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		Podcast_1626919785_879254cc21.showTrackInfo(this.outer, this.item, info);
	}
}
