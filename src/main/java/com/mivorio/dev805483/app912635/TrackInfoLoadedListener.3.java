/*
 * Fills the player's track info fields from the loaded TrackInfo plus the item's title and
 * description, then shows dialog 2 after removing dialog 3 and hiding the progress dialog.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {
	TrackInfoLoadedListener(Audio609962 parent, AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio609962 player = owner;
		player.removeDialog(3);
		player.hideProgressDialog();
		player.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so the previous track's values are not
		// shown.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.prepareTrackInfoFields();
		player.showingTrackInfo = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
	final AudioItem item;
	final Audio609962 owner;
}
