/*
 * Receives the TrackInfo for one Audio483705 item and turns it into the shown track info dialog.
 * The fields are written first, then setTrackInfoUi runs, showingTrackInfo is set and the listener
 * setup hook is called. showDialog(2) comes last, so the dialog opens with this item's values.
 */
package com.mivorio.dev805483.app912635;

final class Audio483705$TrackInfoLoadedListener implements TrackInfoListener {

	Audio483705$TrackInfoLoadedListener(Audio483705 outer$, AudioItem item) {
		this.outer = outer$;
		this.item = item;
	}

	final Audio483705 outer;
	final AudioItem item;

	/**
	 * Dialog 3 is removed and dialog 2 is shown even when trackInfo is null. In that case artist,
	 * album and year are blanked, so values from an earlier track do not remain; title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.internetFail();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The shoutcast text is never filled on this path, so any earlier value is cleared.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.setTrackInfoUi();
		this.outer.showingTrackInfo = true;
		this.outer.initTrackInfoListeners();
		this.outer.showDialog(2);
	}
}
