package com.mivorio.dev805483.app912635;

final class Audio610140$17 implements TrackInfoListener {
	final Audio610140 this$0;
	final AudioItem val$item;

	Audio610140$17(Audio610140 arg1, AudioItem arg2) {
        this.this$0 = arg1;
        this.val$item = arg2;
        return;
	}    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio610140.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
      	}    
        // The comment is always cleared, and the location comes from the item.
        this.this$0.trackComment = "";
        this.this$0.trackLocation = this.val$item.location;
        Audio610140.access$5100(this.this$0);
        // The flag is set before showDialog(2) so the dialog shows the fields just filled.
        this.this$0.showTrackInfo = true;
        Audio610140.access$5500(this.this$0);
        this.this$0.showDialog(2);
              return;                
      }    
}
