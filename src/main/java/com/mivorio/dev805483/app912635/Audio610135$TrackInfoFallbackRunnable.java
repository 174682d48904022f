/*
 * Ends the lookup and resets the scroll through static Audio610135 helpers before writing any
 * field. It then calls dropTrackInfoDialog before setting showingTrackInfo and showing dialog 2.
 * Unlike the loaded listener, the scroll reset comes first here.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * fields are cleared.
 */
final class Audio610135$TrackInfoFallbackRunnable implements Runnable {
	final /*synthetic*/ Audio610135 outer;
	final /*synthetic*/ AudioItem item;

	Audio610135$TrackInfoFallbackRunnable(Audio610135 outer1, AudioItem item1) {
		outer = outer1;
	    item = item1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio610135.endTrackInfoLookup(outer);
		Audio610135.resetTrackInfoScroll(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio610135.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
