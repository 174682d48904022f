/*
 * Opens dialog 2 on Audio483645 for the captured item when no lookup result is used. It removes
 * dialog 3, clears the loading state and calls updateTrackInfoViews. Next it writes the six
 * track-info fields and runs prepareTrackInfoDialog. Finally it sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483645$TrackInfoFallbackRunnable implements Runnable {
   final Audio483645 outer;
   final AudioItem item;

   Audio483645$TrackInfoFallbackRunnable(Audio483645 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
    * are blanked.
    */
   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio483645.clearLoadingState(this.outer);
      Audio483645.updateTrackInfoViews(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // prepareTrackInfoDialog runs after all six fields are written, so any field it reads
      // already holds this item's values.
      Audio483645.prepareTrackInfoDialog(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
