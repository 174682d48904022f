/*
 * Passes the result of a StreamInfoTask lookup for one AudioItem back to the Audio483653 screen. A
 * downloaded TrackInfo2 goes to showTrackInfo together with the item, and some errors store the
 * returned HTML on the screen.
 */
package com.mivorio.dev805483.app912635;

final class Audio483653$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio483653 audio;
	final AudioItem item;

	Audio483653$TrackInfoDownloadListener(Audio483653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 trackInfo2) {
		// The item is the one captured when the listener was built, so the result is shown for the
		// track that was asked about.
		audio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onDownloadError(String badHtml, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = badHtml;
		}
	}
}
