/*
 * Receives the result of a StreamInfoTask track info download for one AudioItem. A result goes to
 * owner.showTrackInfo together with the item captured at construction.
 */
package com.mivorio.dev805483.app912635;

final class Audio610118$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio610118 owner;
	final AudioItem item;
	
	Audio610118$TrackInfoDownloadListener(Audio610118 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// The item is passed along because the result alone does not carry it.
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html on the owner. Every other error code is
		// dropped.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = html;
			return;
		}
	}
}
