/*
 * Forwards track info for an item to Audio610122.access$3300 and records download errors on the
 * activity.
 */
package com.mivorio.dev805483.app912635;

final class DownloadCallback implements StreamInfoTask.DownloadListener2 {
	final Audio610122 outer;
	final AudioItem item;

	DownloadCallback(Audio610122 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Audio610122.access$3300(outer, item, trackInfo);
	}

	@Override
	public final void onError(String error, int entryID) {
		// Only entry ids -3 and -1 record the message; other errors are ignored.
		if (entryID == -3 || entryID == -1) {
			outer.streamErrorMessage = error;
		}
	}

}
