package com.mivorio.dev805483.app912635;

final class Audio483741$18 implements Runnable {
	final Audio483741 this$0;
	final AudioItem val$item;
	
	Audio483741$18(Audio483741 paramAudio483741, AudioItem paramAudioItem) {
		this.this$0 = paramAudio483741;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void run() {
		// Leaves the same field values as a null track info, but access$5500 runs here before the
		// fields are filled.
		this.this$0.removeDialog(3);
		Audio483741.access$5300(this.this$0);
		Audio483741.access$5500(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		Audio483741.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
