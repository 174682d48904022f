/*
 * Receives track info and replaces dialog 3 with dialog 2 for the item, taking artist, album and
 * year from the info and the title and description from the item; unlike the empty variant, it
 * refreshes player status after setting the fields.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio609996 owner;
	final AudioItem item;
	TrackInfoCallback(Audio609996 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.getTrackInfo();
		owner.trackInfoTitle = this.item.title;
		// A null info gives empty strings, so the owner's fields are never left with values from
		// an earlier track.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.showTrackInfoTitleAndArtistOnButton();
		owner.showingTrackInfo = true;
		owner.updatePlayerStatus();
		owner.showDialog(2);
	}
}
