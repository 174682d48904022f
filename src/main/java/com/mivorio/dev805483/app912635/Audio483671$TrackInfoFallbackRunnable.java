/*
 * Posted to the activity's handler when a track's asset cannot be opened, so the info dialog still
 * appears, just without tags. It closes the progress dialog, drops the finished task and the
 * pending item, fills the info fields from the item alone, resets the scroll and shows the info
 * dialog.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving every other
 * field blank.
 */
final class Audio483671$TrackInfoFallbackRunnable implements Runnable {
	final Audio483671 outer;
	final private AudioItem item;

	Audio483671$TrackInfoFallbackRunnable(final Audio483671 audio483671, final AudioItem item) {
		this.outer = audio483671;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio483671.endTrackInfoLookup(this.outer);
		// Unlike the trackInfo listener, clearPendingTrackInfoItem runs here before the fields are assigned.
		Audio483671.clearPendingTrackInfoItem(this.outer);
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoGenre = "";
		this.outer.trackInfoComment = "";
		this.outer.trackInfoDescription = item.description;
		Audio483671.resetTrackInfoScroll(this.outer);
		// This must be true before showDialog runs, because onPrepareDialog fills the dialog's
		// views only while it is set.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
