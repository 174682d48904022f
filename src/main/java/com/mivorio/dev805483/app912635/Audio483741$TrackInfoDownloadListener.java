/*
 * Listener on a StreamInfoTask for an Audio483741 screen. A loaded TrackInfo2 goes with the
 * captured item to the static Audio483741.showTrackInfo, and response text is saved on the
 * activity for two failure codes.
 */
package com.mivorio.dev805483.app912635;

final class Audio483741$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio483741 outer;
	final AudioItem item;
	
	Audio483741$TrackInfoDownloadListener(Audio483741 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info) {
		Audio483741.showTrackInfo(this.outer, this.item, info);
	}
	
	@Override
	public final void onResponse(String html, int code) {
		// Only response codes -3 and -1 store the HTML in lastBadHtml. All other codes are
		// ignored.
		switch (code) {
			case -3:
			case -1:
				this.outer.lastBadHtml = html;
				break;
		}
	}
}
