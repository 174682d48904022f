/*
 * A Runnable that opens dialog 2 for one AudioItem when no track info is available. Only the
 * item's title and description are used, and the other four fields are left empty.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919778_eb81cc8ec7$TrackInfoFallbackRunnable implements Runnable {

	final Podcast_1626919778_eb81cc8ec7 outer;

	final AudioItem item;
	
	Podcast_1626919778_eb81cc8ec7$TrackInfoFallbackRunnable(
			Podcast_1626919778_eb81cc8ec7 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast_1626919778_eb81cc8ec7.endTrackInfoLookup(outer);
		// Here resetTrackInfoScroll runs before the fields are written. The loaded listener calls
		// it after them.
		Podcast_1626919778_eb81cc8ec7.resetTrackInfoScroll(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1626919778_eb81cc8ec7.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
