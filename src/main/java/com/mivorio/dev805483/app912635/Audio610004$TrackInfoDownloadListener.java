/*
 * Passes one item's TrackInfoDownloader callbacks back to the screen. A result goes to
 * Audio610004.showTrackInfo. States -3 and -1 store their message in trackInfoError, which the
 * screen's later live-stream checks read.
 */
package com.mivorio.dev805483.app912635;

final class Audio610004$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
	final Audio610004 outer;
	final AudioItem item;

	Audio610004$TrackInfoDownloadListener(final Audio610004 audio610004, final AudioItem audioitem) {
		outer = audio610004;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 track) {
		Audio610004.showTrackInfo(outer, item, track);
	}

	@Override
	public final void onError(final String msg, final int state) {
		// Only states -3 and -1 record the message; any other error state is ignored.
		if (state == -3 || state == -1) outer.trackInfoError = msg;
	}
}
