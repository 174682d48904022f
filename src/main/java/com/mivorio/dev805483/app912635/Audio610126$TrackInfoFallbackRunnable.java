/*
 * Shows the owner's track-info dialog using only the item's own title and description. It removes
 * progress dialog 3, clears and refills the owner's info fields with artist, album, year and
 * shoutcast empty, sets showingTrackInfo, and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610126$TrackInfoFallbackRunnable implements Runnable {
	final Audio610126 owner;
	final AudioItem item;
	
	Audio610126$TrackInfoFallbackRunnable(Audio610126 audio610126, AudioItem audioItem) {
		owner = audio610126;
		item = audioItem;
	}

	// Show the track info dialog without track details
	@Override
	public final void run() {
		// Close the progress dialog
		owner.removeDialog(3);
		owner.clearInfoFields();
		// The views are refreshed from the cleared fields, before the title and description are
		// set and before showingTrackInfo becomes true.
		owner.updateInfoViews();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.prepareInfoFields();
		owner.showingTrackInfo = true;
		// Show the track info dialog
		owner.showDialog(2);
	}

}
