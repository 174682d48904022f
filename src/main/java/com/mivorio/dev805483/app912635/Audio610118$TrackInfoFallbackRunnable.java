/*
 * Opens track info dialog 2 for one AudioItem without using downloaded track data. It fills the
 * owner's shared trackInfo fields before showing the dialog.
 */
package com.mivorio.dev805483.app912635;

final class Audio610118$TrackInfoFallbackRunnable implements Runnable {
	final Audio610118 owner;
	final AudioItem item;
	
	Audio610118$TrackInfoFallbackRunnable(Audio610118 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows the track info dialog with only the item's own title and description. Every other
		// field is empty.
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after all six fields are set and before showDialog, so the text shows this item and
		// not an earlier one.
		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
