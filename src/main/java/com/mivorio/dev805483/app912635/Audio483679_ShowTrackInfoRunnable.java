/*
 * Shows the owner's track info dialog for one item using only the item's title and description,
 * with artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev805483.app912635;

final class Audio483679_ShowTrackInfoRunnable implements Runnable {

	final Audio483679 owner;
	final AudioItem item;

	Audio483679_ShowTrackInfoRunnable(Audio483679 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// dismiss the "please wait" dialog
		owner.removeDialog(3);
		// The fields are cleared and the dialog is prepared before the new values are set and the
		// views updated, so dialog 2 opens with current text.
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// show the track info dialog
		owner.showDialog(2);
	}
}
