/*
 * Shows track details built only from an AudioItem's title and description. It blanks artist,
 * album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast_1626919706_b30ce800f8 podcast;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast_1626919706_b30ce800f8 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.stopRefreshAnimation();
		// The refresh animation is stopped and started again so it restarts from the beginning.
		podcast.startRefreshAnimation();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
