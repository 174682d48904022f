/*
 * Listener that receives a track-info lookup result for an Audio483741 screen. It copies that
 * result, plus the item's title and description, into the activity's fields before opening dialog
 * 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Both branches remove dialog 3 and show dialog 2. A null info sets artist, album and year to
 * empty strings. Title and description always come from the item.
 */
final class Audio483741$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483741 outer;
	final AudioItem item;
	
	Audio483741$TrackInfoLoadedListener(Audio483741 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		if (info != null) {
			this.outer.removeDialog(3);
			Audio483741.endTrackInfoLookup(this.outer);
			this.outer.trackTitle = this.item.title;
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackYear = info.year;
			this.outer.trackShoutcast = "";
			this.outer.trackDescription = this.item.description;
			Audio483741.dropTrackInfoDialog(this.outer);
			this.outer.showingTrackInfo = true;
			// Here resetTrackInfoScroll runs after the fields are set and showingTrackInfo is
			// true, whereas the fallback runnable resets before filling the fields.
			Audio483741.resetTrackInfoScroll(this.outer);
			this.outer.showDialog(2);
		} else {
			this.outer.removeDialog(3);
			Audio483741.endTrackInfoLookup(this.outer);
			this.outer.trackTitle = this.item.title;
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
			this.outer.trackShoutcast = "";
			this.outer.trackDescription = this.item.description;
			Audio483741.dropTrackInfoDialog(this.outer);
			this.outer.showingTrackInfo = true;
			Audio483741.resetTrackInfoScroll(this.outer);
			this.outer.showDialog(2);
		}
	}
}
