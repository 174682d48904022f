package com.mivorio.dev805483.app912635;

final class Audio483609$18 implements Runnable {
	final Audio483609 this$0;
	final AudioItem        val$item;
	
	Audio483609$18(final Audio483609 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.showTrackInfoDialog();
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description; 	
		this$0.hideTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
