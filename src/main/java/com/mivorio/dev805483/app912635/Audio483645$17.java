package com.mivorio.dev805483.app912635;

final class Audio483645$17 implements TrackInfoListener {
   final Audio483645 this$0;
   final AudioItem val$item;

   Audio483645$17(Audio483645 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio483645.clearLoadingState(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null trackInfo blanks artist, album and year, so no values from an earlier track remain.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The title and description always come from the item, and the shoutcast field is always
      // cleared.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio483645.prepareTrackInfoDialog(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio483645.updateTrackInfoViews(this.this$0);
      // Dialog 3 has already been removed before dialog 2 is shown.
      this.this$0.showDialog(2);
   }
}
