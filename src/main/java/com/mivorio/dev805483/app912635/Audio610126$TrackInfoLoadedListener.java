/*
 * Turns a loaded TrackInfo for one AudioItem into the owner's track-info dialog. The item supplies
 * the title and description, the TrackInfo supplies artist, album and year, and the shoutcast
 * field is always emptied. Progress dialog 3 is removed first. Then the fields are filled and
 * prepared, the views are updated, and dialog 2 is shown.
 */
package com.mivorio.dev805483.app912635;

final class Audio610126$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610126 owner;
	final AudioItem item;
	
	Audio610126$TrackInfoLoadedListener(Audio610126 audio610126, AudioItem audioItem) {
		this.owner = audio610126;
		this.item = audioItem;
	}

	// Track info received, update information
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Close the progress dialog
		owner.removeDialog(3);
		// The fields are cleared first, then filled. prepareInfoFields runs only once all of them
		// are set.
		owner.clearInfoFields();
		owner.infoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.prepareInfoFields();
		// The flag is set before updateInfoViews, which then runs with it already true.
		owner.showingTrackInfo = true;
		owner.updateInfoViews();
		// Show the track info dialog
		owner.showDialog(2);
	}
}
