/*
 * Posted when an asset's file descriptor cannot be opened. It closes progress dialog 3, ends the
 * lookup and fills the info fields from the item alone: its title and URL, with every other field
 * empty. It then drops any earlier info dialog so dialog 2 is rebuilt from these values.
 */
package com.mivorio.dev805483.app912635;

final class Audio610004$TrackInfoFallbackRunnable implements Runnable {
	final Audio610004 outer;
	final AudioItem item;

	Audio610004$TrackInfoFallbackRunnable(final Audio610004 audio610004, final AudioItem audioitem) {
		outer = audio610004;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Sets the same fields as Audio610004$TrackInfoLoadedListener's null-result path, but calls resetTrackInfoScroll before
		// them rather than after trackInfoReady.
		outer.removeDialog(3);
		Audio610004.endTrackInfoLookup(outer);
		Audio610004.resetTrackInfoScroll(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio610004.dropTrackInfoDialog(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
