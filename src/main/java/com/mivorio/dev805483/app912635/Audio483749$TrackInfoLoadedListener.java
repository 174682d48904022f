/*
 * Listener that fills an Audio483749 screen's detail fields from a looked-up TrackInfo and the
 * captured item, then opens dialog 2. Artist, album and genre come from the info, and title and
 * location come from the item.
 */
package com.mivorio.dev805483.app912635;

final class Audio483749$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483749 outer;
	final AudioItem item;

	Audio483749$TrackInfoLoadedListener(Audio483749 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the detail fields are filled.
		this.outer.removeDialog(3);
		Audio483749.endTrackInfoLookup(this.outer);
		this.outer.detailTitle = this.item.title;
		if (info != null) {
			this.outer.detailArtist = info.artist;
			this.outer.detailAlbum = info.album;
			this.outer.detailGenre = info.genre;
		} else {
			// Null info becomes empty strings, so the detail fields never hold null.
			this.outer.detailArtist = "";
			this.outer.detailAlbum = "";
			this.outer.detailGenre = "";
		}

		// detailComment is blanked on both paths, because this listener reads only artist, album
		// and genre from the info.
		this.outer.detailComment = "";
		this.outer.detailLocation = this.item.location;
		Audio483749.resetTrackInfoScroll(this.outer);
		// All detail fields are filled and detailsReady is set before showDialog(2).
		this.outer.detailsReady = true;
		Audio483749.clearPendingTrackInfoItem(this.outer);
		this.outer.showDialog(2);
	}
}
