/*
 * Fills the podcast's track info fields from a loaded TrackInfo and the item, then closes dialog
 * 3, refreshes the views and shows dialog 2. The title and description always come from the item.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Podcast_1626919706_b30ce800f8 podcast;
	final AudioItem item;
	
	TrackInfoLoadListener(Podcast_1626919706_b30ce800f8 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.stopRefreshAnimation();
		podcast.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of failing, so the dialog still
		// opens with only the item's title and description.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.startRefreshAnimation();
		podcast.showDialog(2);
	}
}
