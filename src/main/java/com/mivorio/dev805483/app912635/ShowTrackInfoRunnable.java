/*
 * A Runnable that shows the info dialog for a track using only the AudioItem's own title and
 * description: it closes dialog 3, clears the artist, album, year and stream fields, marks the
 * info as showing and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio483603 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio483603 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissSecondaryControlsLater();
		owner.showAudioStatus();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.enableCurrentTrackInfoControls();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
