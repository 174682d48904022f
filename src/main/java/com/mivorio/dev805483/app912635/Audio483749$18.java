package com.mivorio.dev805483.app912635;

final class Audio483749$18 implements Runnable {
	final Audio483749 this$0;
	final AudioItem val$a;

	Audio483749$18(Audio483749 audio, AudioItem item) {
		super();
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void run() {
		// This is the fallback without track info: only the title and location come from the item,
		// and the other fields are cleared as in the null-info case.
		this.this$0.removeDialog(3);
		Audio483749.access$5300(this.this$0);
		Audio483749.access$5500(this.this$0);
		this.this$0.detailTitle = this.val$a.title;
		this.this$0.detailArtist = "";
		this.this$0.detailAlbum = "";
		this.this$0.detailGenre = "";
		this.this$0.detailComment = "";
		this.this$0.detailLocation = this.val$a.location;
		Audio483749.access$5100(this.this$0);
		// Set before showDialog(2), as in the track-info path.
		this.this$0.detailsReady = true;
		this.this$0.showDialog(2);
	}
}
