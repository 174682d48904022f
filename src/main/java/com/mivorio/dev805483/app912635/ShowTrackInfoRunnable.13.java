/*
 * Runnable that refills the owner's track info dialog from the AudioItem alone: the title and
 * description come from the item, the artist, album, year and Shoutcast fields are cleared, and
 * then dialog 2 is marked as showing and shown.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast_1626919692_732d3be36c owner;
	final AudioItem item;
	ShowTrackInfoRunnable(final Podcast_1626919692_732d3be36c owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// Dismiss the indeterminate dialog
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.initTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// We do not Shoutcast track info
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
