/*
 * Routes a track-info fetch result for one AudioItem back to the owning Audio483609, and for error
 * codes -3 and -1 stores the returned html there.
 */
package com.mivorio.dev805483.app912635;

final class Audio483609$TrackInfoDownloadListener implements TrackInfoFetcher.DownloadListener2 {
	/**
	 * Both fields are set once in the constructor, so every callback reports against the item that
	 * started this fetch.
	 */
	final Audio483609 outer;
	final AudioItem        item;
	
	Audio483609$TrackInfoDownloadListener(final Audio483609 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;		
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo2 trackInfo2) {				
		outer.showTrackInfo(this.item, trackInfo2);
	}
	
	@Override
	public final void onError(final String html, final int n) {
		// Only codes -3 and -1 keep the html; other codes are ignored.
		switch (n) {
		case -3:
		    outer.lastBadHtml = html;
		    // Fall through
		case -1:
		    outer.lastBadHtml = html;
		    break;
		}
	}
}
