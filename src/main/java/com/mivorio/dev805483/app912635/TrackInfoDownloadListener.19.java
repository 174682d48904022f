/*
 * Callback for a StreamInfoTask download. On success it passes the item and its TrackInfo2 to
 * Audio610125.showTrackInfo, and on some failures it keeps the returned HTML.
 */
package com.mivorio.dev805483.app912635;

/**
 * Responds when track info download has been completed.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio610125 audio;
	final AudioItem item;

	TrackInfoDownloadListener(Audio610125 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadError(final String html, final int error) {
		// The HTML is stored only for error codes -3 and -1. Any other code is ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
