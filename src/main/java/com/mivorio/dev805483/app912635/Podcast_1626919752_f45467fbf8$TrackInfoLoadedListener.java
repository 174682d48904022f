/*
 * Fills the outer activity's track-info fields when a TrackInfoListener result arrives for one
 * AudioItem, then opens dialog 2. Title and description always come from the stored item. Artist,
 * album and year come from the result when it is non-null, and trackInfoShoutcast is always
 * cleared. Dialog 3 is removed and removeRecentShoutcastTrack is called before any field is
 * written.
 */
package com.mivorio.dev805483.app912635;

/*package*/ final class Podcast_1626919752_f45467fbf8$TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast_1626919752_f45467fbf8 outer;
    final AudioItem item;

    Podcast_1626919752_f45467fbf8$TrackInfoLoadedListener(final Podcast_1626919752_f45467fbf8 activity, final AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev805483.app912635.TrackInfoListener
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    	this.outer.removeDialog(3);
		this.outer.removeRecentShoutcastTrack();
		this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are blanked to empty
        // strings rather than kept from an earlier track.
        if (trackInfo == null) {
        	this.outer.trackInfoArtist = "";
        	this.outer.trackInfoAlbum = "";
        	this.outer.trackInfoYear = "";
        } else {
        	// A non-null result is copied as given, so a null artist, album or year inside it
        	// leaves that field null.
        	this.outer.trackInfoArtist = ((trackInfo.artist));
        	this.outer.trackInfoAlbum = ((trackInfo.album));
        	this.outer.trackInfoYear = ((trackInfo.year));
        }
    	this.outer.trackInfoShoutcast = "";
    	this.outer.trackInfoDescription = this.item.description;

    	this.outer.showShoutcastTrack();
    	this.outer.showingTrackInfo = true;

		// Here prepareTrackInfo runs after the fields are filled. The Runnable fallback calls it
		// before assigning them.
		this.outer.prepareTrackInfo();
		this.outer.showDialog(2);
    }
}
