/*
 * Turns a TrackInfo lookup result for one AudioItem into the owner's track info dialog. It writes
 * the owner's shared trackInfo fields, which refreshTrackInfoText and dialog 2 then read.
 */
package com.mivorio.dev805483.app912635;

final class Audio610118$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610118 owner;
	final AudioItem item;
	
	Audio610118$TrackInfoLoadedListener(Audio610118 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The text is refreshed before showDialog,
		// so the dialog opens with the current fields.
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		// The title always comes from the item, never from the lookup result.
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is blanked whatever the result holds, and the description also comes from the
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoText();
		owner.showingTrackInfo = true;
		// Unlike the fallback runnable, prepareTrackInfoDialog runs here only after the fields are
		// set and refreshed.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
