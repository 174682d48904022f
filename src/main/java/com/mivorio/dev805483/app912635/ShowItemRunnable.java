/*
 * Rebuilds the owner's track-info dialog for one item from the item's own title and description
 * only, blanking the artist, album, year and shoutcast fields. It removes dialog 3 before showing
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowItemRunnable implements Runnable {
	final Audio609969 owner;
	final AudioItem item;
	
	ShowItemRunnable(Audio609969 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	public final void run() {
		owner.removeDialog(3);
		Audio609969.resetTrackInfo(owner);
		Audio609969.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";				
		owner.trackInfoDescription = this.item.description;
		Audio609969.applyTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}  
}
