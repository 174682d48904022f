/*
 * Opens dialog 2 for an Audio483749 screen using only the captured item. It ends the lookup and
 * clears the pending item before the detail fields are rewritten.
 */
package com.mivorio.dev805483.app912635;

final class Audio483749$TrackInfoFallbackRunnable implements Runnable {
	final Audio483749 outer;
	final AudioItem item;

	Audio483749$TrackInfoFallbackRunnable(Audio483749 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the fallback without track info: only the title and location come from the item,
		// and the other fields are cleared as in the null-info case.
		this.outer.removeDialog(3);
		Audio483749.endTrackInfoLookup(this.outer);
		// The pending item is cleared here before the fields are set, whereas the loaded-info
		// listener clears it only just before showDialog(2).
		Audio483749.clearPendingTrackInfoItem(this.outer);
		this.outer.detailTitle = this.item.title;
		this.outer.detailArtist = "";
		this.outer.detailAlbum = "";
		this.outer.detailGenre = "";
		this.outer.detailComment = "";
		this.outer.detailLocation = this.item.location;
		Audio483749.resetTrackInfoScroll(this.outer);
		// Set before showDialog(2), as in the track-info path.
		this.outer.detailsReady = true;
		this.outer.showDialog(2);
	}
}
