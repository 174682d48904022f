/*
 * Fills the owner's track info when a lookup finishes: artist, album and year come from the
 * TrackInfo, or are blank when it is null, while title and description always come from the item.
 * The info is saved before the toolbar and dialog 2 are shown.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audio483747 owner;
	
	TrackInfoCallback(final Audio483747 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.removeProgressHandlerCallbacks();
		owner.trackInfoTitle = item.title;
		if(null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.showToolbar();
		owner.showDialog(2);
	}
}
