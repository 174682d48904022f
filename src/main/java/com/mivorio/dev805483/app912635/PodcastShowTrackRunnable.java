package com.mivorio.dev805483.app912635;

final class PodcastShowTrackRunnable implements Runnable {
	private final AudioItem item;
	final Podcast_1626919785_879254cc21 this$0;

	PodcastShowTrackRunnable(Podcast_1626919785_879254cc21 paramAudioItem, AudioItem paramAudioItem2) {
		this.this$0 = paramAudioItem;
		this.item = paramAudioItem2;
	}

	@Override
	public final void run() {
		// Shows the item with no fetched details: artist, album, year and shoutcast are blank.
		// Unlike the callback, prepareTrackInfoDialog runs before the fields are set.
		this.this$0.removeDialog(3);
		Podcast_1626919785_879254cc21.resetTrackInfo(this.this$0);
		Podcast_1626919785_879254cc21.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Podcast_1626919785_879254cc21.populateTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
