/*
 * Callback for a completed track-info lookup of one item in Audio483605. It closes dialog 3 and
 * ends the lookup. Artist, album and year are copied from the TrackInfo, or emptied when it is
 * null, and title and description always come from the item. Dialog 2 is shown last.
 */
package com.mivorio.dev805483.app912635;

final class Audio483605$TrackInfoLoadedListener implements TrackInfoListener {
   final Audio483605 owner;
   final AudioItem item;

   Audio483605$TrackInfoLoadedListener(Audio483605 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio483605.endTrackInfoLookup(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      if (info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }
      // The shoutcast text is emptied whether or not info arrived, so this path never shows a
      // stream status block.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio483605.dropTrackInfoDialog(this.owner);
      // The flag is set before showDialog(2), so it is already true while the dialog is created.
      this.owner.showingTrackInfo = true;
      Audio483605.resetTrackInfoScroll(this.owner);
      this.owner.showDialog(2);
   }
}
