/*
 * Passes downloaded stream info for the item to the owner's showTrackInfo; on a download error it
 * keeps the returned html only for certain error codes.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio609996 owner;
	final AudioItem item;
	TrackInfoDownloadListener(Audio609996 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onInfoDownloaded(TrackInfo2 info) {
		owner.showTrackInfo(this.item, info);
	}
	@Override
	public final void onDownloadError(String html, int errorCode) {
		// Only codes -3 and -1 store the html; any other error is ignored and the owner's
		// lastBadHtml is left unchanged.
		if ((errorCode == -3) || (errorCode == -1))
			owner.lastBadHtml = html;
	}
}
