/*
 * Runnable that shows dialog 2 on an Audio610125 using only an AudioItem's title and description,
 * with the artist, album, year and Shoutcast fields set to empty strings.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio610125 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio610125 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, the same order the other track info
		// callbacks use.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.hideTrackInfo();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.fillTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
