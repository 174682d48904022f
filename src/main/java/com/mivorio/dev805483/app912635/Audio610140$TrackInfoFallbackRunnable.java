/*
 * Posted by onPrepareDialog when an asset's file descriptor cannot be opened, so the info dialog
 * still appears. It discards progress dialog 3, clears the lookup state, resets the dialog scroll
 * to the top, fills the outer track fields from the item alone and opens dialog 2 with
 * showTrackInfo already set.
 */
package com.mivorio.dev805483.app912635;

final class Audio610140$TrackInfoFallbackRunnable implements Runnable {
	final Audio610140 outer;
	final AudioItem item;

	Audio610140$TrackInfoFallbackRunnable(Audio610140 arg1, AudioItem arg2) {
       this.outer = arg1;
       this.item = arg2;
       return;
	}
	@Override
	public final void run() {
       this.outer.removeDialog(3);
       Audio610140.endTrackInfoLookup(this.outer);
       Audio610140.prepareTrackInfoDialog(this.outer);
       this.outer.trackTitle = this.item.title;
       // With no tag data, only the title and location come from the item. The other fields are
       // cleared.
       this.outer.trackArtist = "";
       this.outer.trackAlbum = "";
       this.outer.trackYear = "";
       this.outer.trackComment = "";
       this.outer.trackLocation = this.item.location;
       Audio610140.updateTrackInfoViews(this.outer);
       this.outer.showTrackInfo = true;
       // The flag is set before the dialog is shown.
       this.outer.showDialog(2);
       return;
	}    
}
