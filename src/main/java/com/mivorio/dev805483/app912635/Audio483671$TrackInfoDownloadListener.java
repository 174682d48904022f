/*
 * Callback given to the MetadataTask that fetches track info for a live-stream item. A result is
 * passed, with the item this listener was built for, to Audio483671.showTrackInfo, which shows the
 * info dialog. An error only records its message in downloadError, which isDifferentFromLastBad
 * later compares URLs against.
 */
package com.mivorio.dev805483.app912635;

/**
 * Forwards download results and errors for one AudioItem back to an Audio483671.
 */
final class Audio483671$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
	final Audio483671 outer;
	final private AudioItem item;

	Audio483671$TrackInfoDownloadListener(final Audio483671 audio483671, final AudioItem item) {
		this.outer = audio483671;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult downloadResult) {
		Audio483671.showTrackInfo(this.outer, item, downloadResult);
	}

	@Override
	public final void onError(final String errorMessage, final int critical) {
		// Only codes -3 and -1 record the message. Every other code is ignored.
		if ((critical == -3) || (critical == -1)) {
			this.outer.downloadError = errorMessage;
		}
	}
}
