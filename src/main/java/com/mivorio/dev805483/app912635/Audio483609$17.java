package com.mivorio.dev805483.app912635;

final class Audio483609$17 implements TrackInfoListener {
	final Audio483609 this$0;
	final AudioItem        val$item;
	
	Audio483609$17(final Audio483609 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;		
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo alias) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = this.val$item.title;
		if (alias != null) {			
			this$0.trackInfoArtist = alias.artist;
			this$0.trackInfoAlbum = alias.album;
			this$0.trackInfoYear = alias.year;			
		} else {
			// Empty strings rather than null keep later display code from seeing null fields.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";			
		}			
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description; 			
		this$0.hideTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.showTrackInfoDialog();		
		this$0.showDialog(2);
	}
}
