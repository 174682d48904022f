/*
 * Runnable posted for one item when no lookup result exists. It closes dialog 3 and calls the
 * static endTrackInfoLookup and resetTrackInfoScroll. It fills the shared fields with only the
 * item's title and description, then shows dialog 2 once showingTrackInfo is set.
 */
package com.mivorio.dev805483.app912635;

final class Audio483636$TrackInfoFallbackRunnable implements Runnable {
	final Audio483636 outer;
	final AudioItem item;

	Audio483636$TrackInfoFallbackRunnable(Audio483636 audio483636, AudioItem audioitem) {
		super();
		outer = audio483636;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio483636.endTrackInfoLookup(outer);
		Audio483636.resetTrackInfoScroll(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio483636.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
