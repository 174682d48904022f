/*
 * Connects a stream info download to one item on the outer activity. A success hands the
 * TrackInfo2 result and the item this listener was built with to showTrackInfo, and a failure can
 * only update lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

/**
 * Passes track info to the outer activity and keeps the page text for error types -3 and -1 only.
 * Other errors are ignored.
 */
final class Audio610142$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

	final Audio610142 outer;
	final AudioItem item;

	Audio610142$TrackInfoDownloadListener(Audio610142 audio610142, AudioItem audioitem) {
		outer = audio610142;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only these two codes store the HTML.
		if (errorType == -3 || errorType == -1) {
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onSuccess(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}
}
