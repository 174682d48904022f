/*
 * Opens Audio483705's track info dialog 2 from the bound item when no info was fetched. Dialog 3
 * is removed, title and description come from the item and the other fields are blanked. The UI is
 * set before showingTrackInfo is raised and showDialog is called.
 */
package com.mivorio.dev805483.app912635;

final class Audio483705$TrackInfoFallbackRunnable implements Runnable {

	Audio483705$TrackInfoFallbackRunnable(Audio483705 outer$, AudioItem item) {
		this.outer = outer$;
		this.item = item;
	}

	final Audio483705 outer;
	final AudioItem item;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.internetFail();
		this.outer.initTrackInfoListeners();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.setTrackInfoUi();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
