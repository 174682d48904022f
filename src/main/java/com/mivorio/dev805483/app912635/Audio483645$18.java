package com.mivorio.dev805483.app912635;

final class Audio483645$18 implements Runnable {
   final Audio483645 this$0;
   final AudioItem val$item;

   Audio483645$18(Audio483645 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
    * are blanked.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio483645.clearLoadingState(this.this$0);
      Audio483645.updateTrackInfoViews(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio483645.prepareTrackInfoDialog(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
