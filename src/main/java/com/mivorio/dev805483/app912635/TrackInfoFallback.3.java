/*
 * Runnable that removes dialog 3 and fills the owner's track info fields from the stored item
 * alone, keeping its title and description and blanking artist, album, year and shoutcast, then
 * marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoFallback implements Runnable {
	final Audio609979 owner;
	final AudioItem item;
	TrackInfoFallback(Audio609979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		this
			.owner
			.removeDialog(3);
		Audio609979
			.clearTrackInfoDialog(this.owner);
		// Views are refreshed here before the fields below are filled, unlike
		// TrackInfoResultListener, which refreshes after.
		Audio609979
			.refreshTrackInfoViews(this.owner);
		this
			.owner
			.trackInfoTitle = item.title;
		this
			.owner
			.trackInfoArtist = "";
		this
			.owner
			.trackInfoAlbum = "";
		this
			.owner
			.trackInfoYear = "";
		this
			.owner
			.trackInfoShoutcast = "";
		this
			.owner
			.trackInfoDescription = item.description;
		Audio609979
			.attachTrackInfoData(this.owner);
		this
			.owner
			.showingTrackInfo = true;
		this
			.owner
			.showDialog(2);
	}
}
