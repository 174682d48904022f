/*
 * Receives the result of a stream info download for one item. Success passes the result to the
 * static Audio610135.showTrackInfo together with the stored activity and item. An error may record
 * its text on the activity.
 */
package com.mivorio.dev805483.app912635;

final class Audio610135$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	
	final /*synthetic*/ Audio610135 outer;
	final /*synthetic*/ AudioItem item;

	Audio610135$TrackInfoDownloadListener(Audio610135 outer1, AudioItem item1) {
		outer = outer1;
	    item = item1;
	}

	@Override
	public final void onDownloadSuccess(TrackInfo2 trackInfo2) {
		Audio610135.showTrackInfo(outer, item, trackInfo2);
	}

	@Override
	public final void onDownloadError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; other errors are ignored.
		if(i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
