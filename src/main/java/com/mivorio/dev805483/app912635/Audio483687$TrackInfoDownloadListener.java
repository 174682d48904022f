/*
 * Relays a TrackInfoDownloader result for one item to its Audio483687 owner through onTrackInfo,
 * and on error may keep the content type in lastBadHtml. Owner and item are set once in the
 * constructor.
 */
package com.mivorio.dev805483.app912635;

final class Audio483687$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	final Audio483687 owner;
	final AudioItem item;
	
	Audio483687$TrackInfoDownloadListener(Audio483687 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo2 info) {
		owner.onTrackInfo(item, info);
	}

	@Override
	public final void onError(String contentType, int responseCode) {
		// Only response codes -3 and -1 keep the content type. Other errors are ignored.
		if ((responseCode == -3 || responseCode == -1)) {
			owner.lastBadHtml = contentType;
		}
	}
}
