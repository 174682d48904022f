/*
 * Fills the activity's track-info fields from the audio item alone and shows the track-info
 * dialog, after removing dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;

	final Audio609988 outer;

	ShowTrackInfoRunnable(Audio609988 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio609988.access$5300(this.outer);
		Audio609988.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked so that no values from an earlier track
		// show.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio609988.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
