package com.mivorio.dev805483.app912635;

final class Audio483749$17 implements TrackInfoListener {
	final Audio483749 this$0;
	final AudioItem val$a;

	Audio483749$17(Audio483749 audio, AudioItem item) {
		super();
		this.this$0 = audio;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the detail fields are filled.
		this.this$0.removeDialog(3);
		Audio483749.access$5300(this.this$0);
		this.this$0.detailTitle = this.val$a.title;
		if (info != null) {
			this.this$0.detailArtist = info.artist;
			this.this$0.detailAlbum = info.album;
			this.this$0.detailGenre = info.genre;
		} else {
			// Null info becomes empty strings, so the detail fields never hold null.
			this.this$0.detailArtist = "";
			this.this$0.detailAlbum = "";
			this.this$0.detailGenre = "";
		}

		this.this$0.detailComment = "";
		this.this$0.detailLocation = this.val$a.location;
		Audio483749.access$5100(this.this$0);
		// All detail fields are filled and detailsReady is set before showDialog(2).
		this.this$0.detailsReady = true;
		Audio483749.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
