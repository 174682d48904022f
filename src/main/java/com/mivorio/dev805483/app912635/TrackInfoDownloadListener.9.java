/*
 * Hands received track info, together with its item, to owner.setTrackInfo. On failure, only codes
 * -3 and -1 keep the HTML in owner.lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

	final AudioItem item;
	final Audio483747 owner;
	
	TrackInfoDownloadListener(final Audio483747 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(final TrackInfo2 trackInfo) {
		owner.setTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFailure(final String html, final int code) {
		if(code == -3 || code == -1) {
			owner.lastBadHtml = html;
		}
	}
}
