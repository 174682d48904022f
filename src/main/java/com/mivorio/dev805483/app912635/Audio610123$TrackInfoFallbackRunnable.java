/*
 * Fallback for Audio610123 when track details are missing: it ends the request, fills the info
 * fields from the AudioItem alone and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610123$TrackInfoFallbackRunnable implements Runnable {

	Audio610123$TrackInfoFallbackRunnable(Audio610123 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	final Audio610123 audio;
	final AudioItem item;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.finishTrackInfoRequest();
		audio.prepareTrackInfoDialog();
		audio.infoTitle = this.item.title;
		// Blank values keep details from an earlier item from showing.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = this.item.description;
		audio.applyTrackInfo();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
