package com.mivorio.dev805483.app912635;

/**
 * Both branches remove dialog 3 and show dialog 2. A null info sets artist, album and year to
 * empty strings. Title and description always come from the item.
 */
final class Audio483741$17 implements TrackInfoListener {
	final Audio483741 this$0;
	final AudioItem val$item;
	
	Audio483741$17(Audio483741 paramAudio483741, AudioItem paramAudioItem) {
		this.this$0 = paramAudio483741;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		if (info != null) {
			this.this$0.removeDialog(3);
			Audio483741.access$5300(this.this$0);
			this.this$0.trackTitle = this.val$item.title;
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
			this.this$0.trackShoutcast = "";
			this.this$0.trackDescription = this.val$item.description;
			Audio483741.access$5100(this.this$0);
			this.this$0.showingTrackInfo = true;
			Audio483741.access$5500(this.this$0);
			this.this$0.showDialog(2);
		} else {
			this.this$0.removeDialog(3);
			Audio483741.access$5300(this.this$0);
			this.this$0.trackTitle = this.val$item.title;
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
			this.this$0.trackShoutcast = "";
			this.this$0.trackDescription = this.val$item.description;
			Audio483741.access$5100(this.this$0);
			this.this$0.showingTrackInfo = true;
			Audio483741.access$5500(this.this$0);
			this.this$0.showDialog(2);
		}
	}
}
