/*
 * Fills the outer activity's info fields from one AudioItem alone and swaps dialog 3 for dialog 2.
 * Artist, album, year and shoutcast are left blank. The steps keep a fixed order: removeDialog(3),
 * then the static helpers endTrackInfoLookup and resetTrackInfoScroll, then the fields, then
 * dropTrackInfoDialog, and last showingTrackInfo and showDialog(2).
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared so older values do not show.
 */
final class Audio610130$TrackInfoFallbackRunnable implements Runnable {
	final Audio610130 outer;
	Audio610130$TrackInfoFallbackRunnable(Audio610130 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio610130.endTrackInfoLookup(outer);
		Audio610130.resetTrackInfoScroll(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio610130.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
}
