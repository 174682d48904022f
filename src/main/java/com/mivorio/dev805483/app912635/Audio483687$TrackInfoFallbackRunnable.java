/*
 * Shows the track info dialog of Audio483687 for one item when no metadata can be read. It removes
 * dialog 3, clears the request and dialog state, keeps only the item's title and description, and
 * updates the text before showing dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483687$TrackInfoFallbackRunnable implements Runnable {
	final Audio483687 owner;
	final AudioItem item;
	
	Audio483687$TrackInfoFallbackRunnable(Audio483687 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

  @Override
  public final void run() {
  	owner.removeDialog(3);
		owner.clearTrackInfoRequest();
  	owner.resetTrackInfoDialog();
  	owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
  	owner.showingTrackInfo = true;
  	owner.showDialog(2);
  }
}
