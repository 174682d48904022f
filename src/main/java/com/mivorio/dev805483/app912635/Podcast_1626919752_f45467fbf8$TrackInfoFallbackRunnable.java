/*
 * Shows the track-info dialog for one AudioItem when no downloaded metadata is used. run closes
 * dialog 3, then calls removeRecentShoutcastTrack and prepareTrackInfo. It writes the six
 * trackInfo fields, either from the item or as empty strings, then sets showingTrackInfo and opens
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

/*package*/ final class Podcast_1626919752_f45467fbf8$TrackInfoFallbackRunnable implements Runnable {
    final Podcast_1626919752_f45467fbf8 outer;
    final AudioItem item;

    Podcast_1626919752_f45467fbf8$TrackInfoFallbackRunnable(final Podcast_1626919752_f45467fbf8 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
    	// Fallback path: shows the same dialog as a successful load, with only title and
    	// description set and the other fields blank.
    	this.outer.removeDialog(3);
		this.outer.removeRecentShoutcastTrack();
		// Called before the fields below are assigned, unlike in the loaded-info listener.
		this.outer.prepareTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
    	// These four are set to empty strings, not null, so they always hold a String after this
    	// path.
    	this.outer.trackInfoArtist = "";
    	this.outer.trackInfoAlbum = "";
    	this.outer.trackInfoYear = "";
    	this.outer.trackInfoShoutcast = "";
    	this.outer.trackInfoDescription = this.item.description;

    	this.outer.showShoutcastTrack();
    	// Both this path and the loaded listener set this flag just before showDialog(2).
    	this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
    }
}
