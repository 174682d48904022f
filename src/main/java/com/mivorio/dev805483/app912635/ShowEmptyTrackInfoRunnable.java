/*
 * Replaces dialog 3 with dialog 2, showing the item's title and description with the artist,
 * album, year and shoutcast fields cleared; the fields are set before the button text and the
 * dialog are refreshed, so both show the new values.
 */
package com.mivorio.dev805483.app912635;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio609996 owner;
	final AudioItem item;
	ShowEmptyTrackInfoRunnable(Audio609996 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.getTrackInfo();
		owner.updatePlayerStatus();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.showTrackInfoTitleAndArtistOnButton();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
