/*
 * Passes stream-info results for one audio item on to the activity's showTrackInfo, and keeps the
 * error HTML for some statuses.
 */
package com.mivorio.dev805483.app912635;

final class StreamInfoListener implements StreamInfoTask.DownloadListener2 {
    final Audio609988 outer;
	private final AudioItem item;

    StreamInfoListener(Audio609988 activity, AudioItem audioItem) {
    	this.outer = activity;
    	this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
    	Audio609988.showTrackInfo(this.outer, this.item, result);
    }
    
    @Override
    public final void onStatus(String errorHtml, int status) {
        // Only these two statuses keep their message.
        if (status == -3 || status == -1) {
        	// This overwrites any earlier message; every other status leaves lastErrorHtml
        	// untouched.
        	this.outer.lastErrorHtml = errorHtml;
        }
   }
}
