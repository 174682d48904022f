/*
 * Receives the TrackInfo loaded for one AudioItem and shows it on the Audio483653 screen. The
 * progress dialog 3 is removed, the trackInfo fields are filled from the item and the result, the
 * views are updated, and dialog 2 is shown.
 */
package com.mivorio.dev805483.app912635;

final class Audio483653$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483653 audio;
	final AudioItem item;

	Audio483653$TrackInfoLoadedListener(Audio483653 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still shows dialog 2, with artist, album and year blank and the title
		// and description taken from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Here resetTrackInfoState runs after the fields are filled and the flag is set, while the
		// fallback runnable calls it before filling them.
		audio.resetTrackInfoState();
		audio.showDialog(2);
	}
}
