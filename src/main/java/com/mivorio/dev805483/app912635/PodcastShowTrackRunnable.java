/*
 * Runs a track info dialog for one item. The item's own title and description are used, and the
 * other fields are blank. prepareTrackInfoDialog runs before the fields are filled, and the dialog
 * is shown last.
 */
package com.mivorio.dev805483.app912635;

final class PodcastShowTrackRunnable implements Runnable {
	private final AudioItem item;
	final Podcast_1626919785_879254cc21 outer;

	PodcastShowTrackRunnable(Podcast_1626919785_879254cc21 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Podcast_1626919785_879254cc21.resetTrackInfo(this.outer);
		Podcast_1626919785_879254cc21.prepareTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// The artist, album, year and shoutcast fields are cleared so that values from an earlier
		// track never show.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Podcast_1626919785_879254cc21.populateTrackInfo(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
