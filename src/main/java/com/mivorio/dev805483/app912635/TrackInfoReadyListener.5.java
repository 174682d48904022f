/*
 * Listener that takes a TrackInfo for an AudioItem and copies its artist, album and year into
 * Audio610125, along with the item's own title and description. It then fills the fields, removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Responds when track info is ready to be shown.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio610125 audio;
	final AudioItem item;

	TrackInfoReadyListener(Audio610125 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.fillTrackInfo();
		audio.showingTrackInfo = true;
		audio.hideTrackInfo();
		audio.showDialog(2);
	}
}
