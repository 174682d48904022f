/*
 * Shows the item's track info with only its title and description: the other fields are blanked
 * and saved, dialog 3 and the progress callbacks are removed, the toolbar is shown, and dialog 2
 * is opened.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio483747 owner;
	
	ShowTrackInfoRunnable(final Audio483747 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeProgressHandlerCallbacks();
		owner.showToolbar();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
