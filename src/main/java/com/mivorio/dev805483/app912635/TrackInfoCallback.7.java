/*
 * Fills the owner's track-info fields from a TrackInfo result and then shows dialog 2 after
 * removing dialog 3. The title and description always come from the item, and shoutcast is always
 * blank.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio609969 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio609969 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo param) {
		owner.removeDialog(3);
		Audio609969.resetTrackInfo(owner);

		owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year fields instead
		// of failing.
		if (param != null) {
			owner.trackInfoArtist = param.artist;
			owner.trackInfoAlbum = param.album;
			owner.trackInfoYear = param.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";				
		owner.trackInfoDescription = this.item.description;
		Audio609969.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Audio609969.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	} 
}
