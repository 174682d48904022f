/*
 * Shows track info for an item using only its own title and description: it clears artist, album,
 * year and shoutcast, removes dialog 3 and the progress dialog, then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Audio609962 player, AudioItem audioItem) {
		owner = player;
		item = audioItem;
	}
	@Override
	public final void run() {
		Audio609962 player = owner;
		player.removeDialog(3);
		player.hideProgressDialog();
		player.prepareTrackInfoDialog();
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.prepareTrackInfoFields();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
	final AudioItem item;
	final Audio609962 owner;
}
