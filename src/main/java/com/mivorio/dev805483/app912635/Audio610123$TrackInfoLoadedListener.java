/*
 * Callback for an asset or remote track-info lookup. It closes the progress dialog and ends the
 * pending request. It fills the activity's info fields from the result (artist, album and year,
 * blanked when the result is null) and from the item's own title and description, then opens the
 * info dialog.
 */
package com.mivorio.dev805483.app912635;

final class Audio610123$TrackInfoLoadedListener implements TrackInfoListener {

	Audio610123$TrackInfoLoadedListener(Audio610123 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	final Audio610123 audio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.infoTitle = this.item.title;
		if (ti != null) {
			audio.infoArtist = ti.artist;
			audio.infoAlbum = ti.album;
			audio.infoYear = ti.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = this.item.description;
		// The info fields must be filled before applyTrackInfo() and showDialog(2).
		audio.applyTrackInfo();
		audio.trackInfoShown = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
