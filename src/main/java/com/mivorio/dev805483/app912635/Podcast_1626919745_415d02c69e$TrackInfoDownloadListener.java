/*
 * Stream-info callback for one live-stream AudioItem, created by the outer activity's
 * onPrepareDialog(3). A result goes to onStreamInfoLoaded with the stored item. The two error ids
 * it keeps save the message in streamErrorMessage, which isNewHtml compares with the item's uri on
 * the next request.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919745_415d02c69e$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Podcast_1626919745_415d02c69e activity;
	final AudioItem item;

	Podcast_1626919745_415d02c69e$TrackInfoDownloadListener(Podcast_1626919745_415d02c69e podcast_1626919745_415d02c69e, AudioItem audioItem) {
		activity = podcast_1626919745_415d02c69e;
		item = audioItem;
	}

	@Override
	final public void onInfoLoaded(TrackInfo2 newTrackInfo2) {
		activity.onStreamInfoLoaded(item, newTrackInfo2);
	}

	@Override
	final public void onError(String message, int errorId) {
		// Only errorIds -3 and -1 store the message on the activity; every other id is dropped.
		if (errorId == -3 || errorId == -1) {
			activity.streamErrorMessage = message;
		}
	}
}
