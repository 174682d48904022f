/*
 * Download listener for an Audio483749 screen. The finished result goes with the item captured at
 * construction to the static Audio483749.showTrackInfo, and messages with certain codes are kept
 * in the activity's downloadMessage field.
 */
package com.mivorio.dev805483.app912635;

final class Audio483749$TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio483749 outer;
	final AudioItem item;

	Audio483749$TrackInfoDownloadListener(Audio483749 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// The item captured at creation is passed on with the result.
		Audio483749.showTrackInfo(this.outer, this.item, result);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only these result codes keep the message
		if (code == -3 || code == -1) {
			// Messages with any other code are dropped and leave the previously stored message
			// unchanged.
			this.outer.downloadMessage = message;
		}
	}
}
