package com.mivorio.dev805483.app912635;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving every other
 * field blank.
 */
final class Audio483671$18 implements Runnable {
	final Audio483671 this$0;
	final private AudioItem item;

	Audio483671$18(final Audio483671 audio483671, final AudioItem item) {
		this.this$0 = audio483671;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio483671.access$5300(this.this$0);
		// Unlike the trackInfo listener, access$5500 runs here before the fields are assigned.
		Audio483671.access$5500(this.this$0);
		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoGenre = "";
		this.this$0.trackInfoComment = "";
		this.this$0.trackInfoDescription = item.description;
		Audio483671.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
