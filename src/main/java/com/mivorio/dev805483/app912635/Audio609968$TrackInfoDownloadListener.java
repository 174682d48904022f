/*
 * Passes downloaded track info for one item to the activity, and when the download status is -1 or
 * -3 it keeps the string that comes with it in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements DownloadListener2 {
	final Audio609968 activity;
	 final AudioItem item;

	TrackInfoDownloadListener(Audio609968 activity_, AudioItem item_) {
		activity = activity_;
		item = item_;
	}

	@Override
	public final void onTrackInfoDownloaded(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadStatus(String string, int i) {
        if (i == -3 || i == -1) {
        	activity.lastBadHtml = string;
        }
	}

}
