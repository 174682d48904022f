/*
 * Forwards stream info download results to Audio609979: a success shows the track info for the
 * stored item, and a failure with code -3 or -1 stores the returned HTML in the owner's
 * lastBadHtml, other codes being ignored.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio609979 owner;
	final AudioItem item;
	TrackInfoDownloadListener(Audio609979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
		Audio609979
			.showTrackInfo(
				this.owner, this.item, trackInfo
			);
	}
	@Override
	public final void onDownloadFailed(String html, int code) {
		if(code == -3 || code == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
