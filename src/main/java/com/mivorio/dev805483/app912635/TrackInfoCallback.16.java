/*
 * Callback for a track info lookup that fills the owner's dialog fields. The title and description
 * come from the AudioItem, and the artist, album and year come from the result. It then updates
 * the dialog, marks it as showing and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
	final Podcast_1626919692_732d3be36c owner;
	final AudioItem item;
	TrackInfoCallback(final Podcast_1626919692_732d3be36c owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dismiss the indeterminate dialog
		owner.removeDialog(3);
		owner.dismissTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the artist, album and year left blank.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// We do not support getting Shoutcast info
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.initTrackInfoDialog();
		owner.showDialog(2);
	}
}
