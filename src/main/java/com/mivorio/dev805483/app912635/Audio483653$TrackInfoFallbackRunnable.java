/*
 * Shows track info on the Audio483653 screen using only the item's own title and description, with
 * no lookup result.
 */
package com.mivorio.dev805483.app912635;

final class Audio483653$TrackInfoFallbackRunnable implements Runnable {
	final Audio483653 audio;
	final AudioItem item;

	Audio483653$TrackInfoFallbackRunnable(Audio483653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideTrackInfoDialog();
		// The screen's lookup state is reset before the fields are filled, so nothing from an
		// earlier lookup stays in place.
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		// Artist, album, year and the shoutcast text are set to empty strings rather than left
		// over from a previous item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
