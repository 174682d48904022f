/*
 * Fills Audio483592's track-info fields from a lookup's TrackInfo and the item, then shows dialog
 * 2; a null info leaves artist, album and year empty.
 */
package com.mivorio.dev805483.app912635;

final class Audio483592$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483592 audio;
	final AudioItem item;
	Audio483592$TrackInfoLoadedListener(Audio483592 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: progress dialog of the lookup, 2: track info dialog
		audio.removeDialog(3);
		audio.onTrackInfoLookupDone();
		audio.trackInfoTitle = item.title;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both the info and the no-info paths.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are applied before the dialog is prepared and shown.
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		// Runs after applyTrackInfo and after the flag is set; showDialog(2) then opens the
		// dialog.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
