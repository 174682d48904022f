/*
 * Handles a TrackInfoListener result for one AudioItem by copying it into the outer activity's
 * track-info fields, then opens dialog 2. Title and description come from the stored item, and
 * trackInfoShoutcast is always emptied.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919778_eb81cc8ec7$TrackInfoLoadedListener implements TrackInfoListener {

	final Podcast_1626919778_eb81cc8ec7 outer;

	final AudioItem item;
	
	Podcast_1626919778_eb81cc8ec7$TrackInfoLoadedListener(
			Podcast_1626919778_eb81cc8ec7 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Podcast_1626919778_eb81cc8ec7.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks these fields so values from an earlier track are not shown.
		if(trackInfo != null){
			// A non-null result is copied as is, so a null artist, album or year in it stays null
			// here.
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1626919778_eb81cc8ec7.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		// Runs only after every field and showingTrackInfo are set, just before showDialog(2).
		Podcast_1626919778_eb81cc8ec7.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
