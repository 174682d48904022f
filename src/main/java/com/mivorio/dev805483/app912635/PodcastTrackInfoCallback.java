/*
 * Fills the track info fields from a lookup result plus the item's title and description, then
 * shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class PodcastTrackInfoCallback implements TrackInfoListener {
	private final AudioItem item;
	final Podcast_1626919785_879254cc21 outer;

	PodcastTrackInfoCallback(Podcast_1626919785_879254cc21 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Podcast_1626919785_879254cc21.resetTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null result is allowed and gives empty artist, album and year instead of stale values.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Podcast_1626919785_879254cc21.populateTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		// Here the dialog is prepared only after populateTrackInfo, the reverse of the order used
		// in PodcastShowTrackRunnable.
		Podcast_1626919785_879254cc21.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
