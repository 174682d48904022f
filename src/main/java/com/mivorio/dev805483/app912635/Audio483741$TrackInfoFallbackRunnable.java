/*
 * Opens dialog 2 for an Audio483741 screen from the captured item alone, without looked-up track
 * details. It first ends the lookup and drops the old info dialog.
 */
package com.mivorio.dev805483.app912635;

final class Audio483741$TrackInfoFallbackRunnable implements Runnable {
	final Audio483741 outer;
	final AudioItem item;
	
	Audio483741$TrackInfoFallbackRunnable(Audio483741 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Leaves the same field values as a null track info, but resetTrackInfoScroll runs here before the
		// fields are filled.
		this.outer.removeDialog(3);
		Audio483741.endTrackInfoLookup(this.outer);
		Audio483741.resetTrackInfoScroll(this.outer);
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		Audio483741.dropTrackInfoDialog(this.outer);
		// showingTrackInfo is set before showDialog(2), in the same order as the loaded-info
		// listener.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
