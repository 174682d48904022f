/*
 * Runnable posted for one item when no track info is available. It works only through the
 * activity's shared track-info fields and dialogs. Dialog 3 is closed and the spinner stopped
 * before those fields are filled and dialog 2 is shown.
 */
package com.mivorio.dev805483.app912635;

final class Audio483619$TrackInfoFallbackRunnable implements Runnable {
	private final Audio483619 audio;
	final AudioItem item;

	Audio483619$TrackInfoFallbackRunnable(final Audio483619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback that shows dialog 2 using only the item's title and description; all other fields
	 * are blank.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopSpinning();
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.logTrackInfoApi();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
