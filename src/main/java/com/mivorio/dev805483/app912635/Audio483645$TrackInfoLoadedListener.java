/*
 * Callback for a completed track lookup on Audio483645, holding the item the lookup was started
 * for. It removes dialog 3, clears the loading state and copies artist, album and year from the
 * result when there is one. It then runs prepareTrackInfoDialog, raises showingTrackInfo,
 * refreshes the views with updateTrackInfoViews and finally shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483645$TrackInfoLoadedListener implements TrackInfoListener {
   final Audio483645 outer;
   final AudioItem item;

   Audio483645$TrackInfoLoadedListener(Audio483645 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audio483645.clearLoadingState(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // A null trackInfo blanks artist, album and year, so no values from an earlier track remain.
      if(trackInfo != null) {
         // Values from a non-null result are copied as they are; an empty or null artist is not
         // replaced by a blank.
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The title and description always come from the item, and the shoutcast field is always
      // cleared.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio483645.prepareTrackInfoDialog(this.outer);
      this.outer.showingTrackInfo = true;
      Audio483645.updateTrackInfoViews(this.outer);
      // Dialog 3 has already been removed before dialog 2 is shown.
      this.outer.showDialog(2);
   }
}
