/*
 * Handles a TrackInfo result for one AudioItem. It removes dialog 3 and resets the owner's
 * track-info fields, then copies the title and description from the item and the artist, album and
 * year from the result. It then marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483609$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483609 outer;
	final AudioItem        item;
	
	Audio483609$TrackInfoLoadedListener(final Audio483609 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;		
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo alias) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with only the item's own title and description
		// filled in.
		if (alias != null) {			
			outer.trackInfoArtist = alias.artist;
			outer.trackInfoAlbum = alias.album;
			outer.trackInfoYear = alias.year;			
		} else {
			// Empty strings rather than null keep later display code from seeing null fields.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";			
		}			
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description; 			
		outer.hideTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showTrackInfoDialog();		
		outer.showDialog(2);
	}
}
