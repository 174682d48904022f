/*
 * Passes the result of a metadata download to the owning screen. A finished download goes with the
 * item to owner.showTrackInfo. A failure can only store the returned HTML on owner.lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio610126$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
	final Audio610126 owner;
	final AudioItem item;
	
	Audio610126$TrackInfoDownloadListener(Audio610126 audio610126, AudioItem audioItem) {
		this.owner = audio610126;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
		owner.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only error codes -3 and -1 record the HTML on the owner. Any other code is ignored.
		if (errorCode == -3 || errorCode == -1)  {
			owner.lastBadHtml = badHtml;
		}
	}

}
