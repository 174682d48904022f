/*
 * Shows track info built from the item alone: its title and description, with artist, album, year
 * and shoutcast cleared to empty strings. It removes dialog 3, stops the animator and wait timer,
 * and then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoRunnable implements Runnable {
	final Audio610137 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio610137 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopAnimator();
		owner.stopWaitTimer();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	    owner.displayTrackInfo();
	    // The flag is set after displayTrackInfo has filled the view and before dialog 2 opens.
	    owner.showingTrackInfo = true;

	    owner.showDialog(2);
	}
}
