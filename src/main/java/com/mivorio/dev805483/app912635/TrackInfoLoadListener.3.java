/*
 * Handles loaded track info for one audio item: it removes dialog 3, fills the activity's
 * track-info fields from the item and the loaded info, then shows dialog 2. Unlike
 * ShowTrackInfoRunnable, it calls access$5500 after setting showingTrackInfo rather than before
 * the fields are filled.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadListener implements TrackInfoListener {
	private final AudioItem item;
	final Audio609988 outer;

	TrackInfoLoadListener(Audio609988 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio609988.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		
		// A null result blanks artist, album and year, so no values from an earlier track remain.
		if (trackInfo == null) {
	    	this.outer.trackInfoArtist = "";
	        this.outer.trackInfoAlbum = "";
	        this.outer.trackInfoYear = "";
		} else {
		    this.outer.trackInfoArtist = trackInfo.artist;
		    this.outer.trackInfoAlbum = trackInfo.album;
		    this.outer.trackInfoYear = trackInfo.year;
		}
		
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio609988.access$5100(this.outer);
        
        this.outer.showingTrackInfo = true;
        Audio609988.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
