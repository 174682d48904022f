/*
 * Passes a downloaded TrackInfo2 for its item to the owner. On a download error it keeps the
 * response text in the owner's lastBad7Html field only when the code is -1 or -3, and ignores
 * other codes.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Podcast_1626919692_732d3be36c owner;
	final AudioItem item;
	TrackInfoDownloadListener(final Podcast_1626919692_732d3be36c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 result) {
		owner.addTrackInfo(item, result);
	}
	@Override
    public final void onDownloadError(String html, int responseCode) {
        // Keep the response text only for these two error codes
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBad7Html = html;
        }
    }
}
