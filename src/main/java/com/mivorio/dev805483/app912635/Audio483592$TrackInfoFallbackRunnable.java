/*
 * Shows dialog 2 for an Audio483592 item when no tags were found, using the item's title and
 * description and emptying the other fields.
 */
package com.mivorio.dev805483.app912635;

final class Audio483592$TrackInfoFallbackRunnable implements Runnable {
	final Audio483592 audio;
	final AudioItem item;
	Audio483592$TrackInfoFallbackRunnable(Audio483592 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// 3: progress dialog of the lookup, 2: track info dialog
		audio.removeDialog(3);
		audio.onTrackInfoLookupDone();
		// prepareTrackInfoDialog runs before the fields are written here, while the loaded
		// listener calls it after applyTrackInfo.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs after all six fields are set, so it sees the item-only values.
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
