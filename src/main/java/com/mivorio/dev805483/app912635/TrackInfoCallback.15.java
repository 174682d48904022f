/*
 * Fills the owner's track-info fields from the item and the loaded TrackInfo, using empty strings
 * when the info is null. It removes dialog 3, stops the animator and wait timer, and then shows
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio610137 owner;
	final AudioItem item;

	TrackInfoCallback(Audio610137 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopAnimator();

		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the title and description from the item.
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
	    owner.displayTrackInfo();
	    owner.showingTrackInfo = true;
	    owner.stopWaitTimer();

	    owner.showDialog(2);
	}
}
