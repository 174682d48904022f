package com.mivorio.dev805483.app912635;

final class Audio483609$16 implements TrackInfoFetcher.DownloadListener2 {
	final Audio483609 this$0;
	final AudioItem        val$item;
	
	Audio483609$16(final Audio483609 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;		
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo2 trackInfo2) {				
		this$0.showTrackInfo(this.val$item, trackInfo2);
	}
	
	@Override
	public final void onError(final String html, final int n) {
		// Only codes -3 and -1 keep the html; other codes are ignored.
		switch (n) {
		case -3:
		    this$0.lastBadHtml = html;
		    // Fall through
		case -1:
		    this$0.lastBadHtml = html;
		    break;
		}
	}
}
