/*
 * Callback given to the asset and remote track-info tasks for items that are not live streams.
 * When the tags arrive it closes the progress dialog and drops the finished task. It copies the
 * item's title and description and the tag artist, album and genre into the activity's info
 * fields, resets the scroll and shows the info dialog, whose empty sections onPrepareDialog then
 * hides.
 */
package com.mivorio.dev805483.app912635;

final class Audio483671$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483671 outer;
	final AudioItem item;

	Audio483671$TrackInfoLoadedListener(final Audio483671 audio483671, final AudioItem item) {
		this.outer = audio483671;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Removes dialog 3 before dialog 2 is shown with the new track info.
		this.outer.removeDialog(3);
		Audio483671.endTrackInfoLookup(this.outer);
		// Title and description come from the item rather than trackInfo, so they are filled even
		// when trackInfo is null.
		this.outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoGenre = trackInfo.genre;
		} else {
			// A null trackInfo leaves empty strings rather than nulls. The comment field is always
			// blank.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoGenre = "";
		}
		this.outer.trackInfoComment = "";
		this.outer.trackInfoDescription = item.description;
		Audio483671.resetTrackInfoScroll(this.outer);
		// Every field is assigned before showDialog(2) runs.
		this.outer.showingTrackInfo = true;
		// pendingItem is cleared before the dialog is shown, so a state save from this point on
		// does not store the finished fetch as pending and restart it after recreation.
		Audio483671.clearPendingTrackInfoItem(this.outer);
		this.outer.showDialog(2);
	}
}
