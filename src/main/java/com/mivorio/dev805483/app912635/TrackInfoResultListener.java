/*
 * Receives a track info lookup result for one item and moves it into the owner's track info
 * fields: it removes dialog 3, takes the title and description from the item and artist, album and
 * year from the result, then attaches the data, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio609979 owner;
	final AudioItem item;
	TrackInfoResultListener(Audio609979 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this
			.owner
			.removeDialog(3);
		Audio609979
			.clearTrackInfoDialog(this.owner);
		this
			.owner
			.trackInfoTitle = item.title;
		// A null result falls back to empty strings, so the dialog still opens with the item's
		// title and description.
		if(trackInfo != null) {
			this
				.owner
				.trackInfoArtist = trackInfo.artist;
			this
				.owner
				.trackInfoAlbum = trackInfo.album;
			this
				.owner
				.trackInfoYear = trackInfo.year;
		}
		else {
			this
				.owner
				.trackInfoArtist = "";
			this
				.owner
				.trackInfoAlbum = "";
			this
				.owner
				.trackInfoYear = "";
		}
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
		Audio609979
			.refreshTrackInfoViews(this.owner);
		this
			.owner
			.showDialog(2);
	}
}
