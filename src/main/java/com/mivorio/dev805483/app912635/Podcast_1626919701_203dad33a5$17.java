package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 for val$track with only the title and description. All other info fields are
 * cleared.
 */
final class Podcast_1626919701_203dad33a5$17 implements Runnable {
   final Podcast_1626919701_203dad33a5 this$0;
   final AudioItem val$track;

   Podcast_1626919701_203dad33a5$17(Podcast_1626919701_203dad33a5 activity, AudioItem track) {
      this.this$0 = activity;
      this.val$track = track;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Podcast_1626919701_203dad33a5.access$4700(this.this$0);
      // Here access$4900 runs before the fields are filled, which is the reverse of the order in
      // the listener case.
      Podcast_1626919701_203dad33a5.access$4900(this.this$0);
      this.this$0.trackInfoTitle = this.val$track.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$track.description;
      Podcast_1626919701_203dad33a5.access$4500(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
