/*
 * Passes a finished track-info download to the activity together with the item it was for, and
 * keeps the page text of some failures.
 */
package com.mivorio.dev805483.app912635;

import com.mivorio.dev805483.app912635.Downloader.DownloadListener2;

/**
 * Callback for the download of an item's track info.
 *
 */
final class TrackInfoDownloadListener implements DownloadListener2 {
	final Audio483594 activity;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Audio483594 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onDownloaded(final DownloadResult result) {
		activity.onTrackInfoLoaded(item, result);
	}


	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 store the html on the activity; any other code is ignored
		// here.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
