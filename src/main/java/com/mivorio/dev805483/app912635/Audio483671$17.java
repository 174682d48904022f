package com.mivorio.dev805483.app912635;

final class Audio483671$17 implements TrackInfoListener {
	final Audio483671 this$0;
	final AudioItem item;

	Audio483671$17(final Audio483671 audio483671, final AudioItem item) {
		this.this$0 = audio483671;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Removes dialog 3 before dialog 2 is shown with the new track info.
		this.this$0.removeDialog(3);
		Audio483671.access$5300(this.this$0);
		// Title and description come from the item rather than trackInfo, so they are filled even
		// when trackInfo is null.
		this.this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoGenre = trackInfo.genre;
		} else {
			// A null trackInfo leaves empty strings rather than nulls. The comment field is always
			// blank.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoGenre = "";
		}
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = item.description;
		Audio483671.access$5100(this.this$0);
		// Every field is assigned before showDialog(2) runs.
		this.this$0.showingTrackInfo = true;
		Audio483671.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
