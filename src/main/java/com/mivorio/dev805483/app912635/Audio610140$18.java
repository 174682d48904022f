package com.mivorio.dev805483.app912635;

final class Audio610140$18 implements Runnable {
	final Audio610140 this$0;
	final AudioItem val$item;

	Audio610140$18(Audio610140 arg1, AudioItem arg2) {
       this.this$0 = arg1;
       this.val$item = arg2;
       return;
	}
	@Override
	public final void run() {
       this.this$0.removeDialog(3);
       Audio610140.access$5300(this.this$0);
       Audio610140.access$5500(this.this$0);
       this.this$0.trackTitle = this.val$item.title;
       // With no tag data, only the title and location come from the item. The other fields are
       // cleared.
       this.this$0.trackArtist = "";
       this.this$0.trackAlbum = "";
       this.this$0.trackYear = "";
       this.this$0.trackComment = "";
       this.this$0.trackLocation = this.val$item.location;
       Audio610140.access$5100(this.this$0);
       this.this$0.showTrackInfo = true;
       // The flag is set before the dialog is shown.
       this.this$0.showDialog(2);
       return;
	}    
}
