package com.mivorio.dev805483.app912635;

final class PodcastTrackInfoCallback implements TrackInfoListener {
	private final AudioItem item;
	final Podcast_1626919785_879254cc21 this$0;

	PodcastTrackInfoCallback(Podcast_1626919785_879254cc21 paramAudioItem, AudioItem paramAudioItem2) {
		this.this$0 = paramAudioItem;
		this.item = paramAudioItem2;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and
		// year, while title and description always come from the item.
		this.this$0.removeDialog(3);
		Podcast_1626919785_879254cc21.resetTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// The fields are filled before populateTrackInfo, showingTrackInfo and showDialog(2), so
		// the dialog shows this item.
		Podcast_1626919785_879254cc21.populateTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		Podcast_1626919785_879254cc21.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
