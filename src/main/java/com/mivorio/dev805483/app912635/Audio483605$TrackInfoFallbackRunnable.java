/*
 * Fills Audio483605's track-info fields for one item when no info is available. The title and
 * description come from the item; artist, album, year and shoutcast are emptied. The lookup is
 * then ended, dialog 2 is shown, and showingTrackInfo is set before showDialog(2).
 */
package com.mivorio.dev805483.app912635;

final class Audio483605$TrackInfoFallbackRunnable implements Runnable {
   final Audio483605 owner;
   final AudioItem item;

   Audio483605$TrackInfoFallbackRunnable(Audio483605 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Same effect as a null TrackInfo, except that resetTrackInfoScroll runs before the fields are
      // filled.
      this.owner.removeDialog(3);
      Audio483605.endTrackInfoLookup(this.owner);
      Audio483605.resetTrackInfoScroll(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      // The fields are reset, so nothing from a previous item stays on screen.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // dropTrackInfoDialog runs only after every field has been written, so whatever it does with
      // the dialog happens with the new values in place.
      Audio483605.dropTrackInfoDialog(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
