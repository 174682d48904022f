/*
 * A track-info callback that closes dialog 3, fills the owner's info fields for one AudioItem and
 * opens dialog 2. The title and description come from the item; the artist, album and year come
 * from the TrackInfo.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Audio483603 owner;
	final AudioItem item;

	TrackInfoLoadListener(final Audio483603 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.dismissSecondaryControlsLater();
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year left empty.
		if (!(info == null)) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.enableCurrentTrackInfoControls();
		owner.showingTrackInfo = true;
		owner.showAudioStatus();
		owner.showDialog(2);
	}
}
