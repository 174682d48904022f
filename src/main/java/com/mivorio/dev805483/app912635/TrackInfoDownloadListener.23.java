/*
 * Passes a downloaded TrackInfo2, with its item, to owner.showTrackInfo. On error codes -3 or -1
 * it keeps the HTML in owner.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements DownloadListener2 {
	final Audio610137 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio610137 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
	    owner.showTrackInfo(item, trackInfo);
   }

	@Override
	public final void onDownloadError(String html, int error) {
    	if ((error == -3) || (error == -1)) {
    		owner.lastBadHtml = html;
    	}
	}
}
