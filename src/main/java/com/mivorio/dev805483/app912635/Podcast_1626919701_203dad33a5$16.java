package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields for val$track, then shows dialog 2.
 */
final class Podcast_1626919701_203dad33a5$16 implements TrackInfoListener {
   final Podcast_1626919701_203dad33a5 this$0;
   final AudioItem val$track;

   Podcast_1626919701_203dad33a5$16(Podcast_1626919701_203dad33a5 activity, AudioItem track) {
      this.this$0 = activity;
      this.val$track = track;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Podcast_1626919701_203dad33a5.access$4700(this.this$0);
      this.this$0.trackInfoTitle = this.val$track.title;
      // A null result clears artist, album and year, so values from an earlier track are not
      // shown.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$track.description;
      // The fields must be set before access$4500 runs. showingTrackInfo must be set before dialog
      // 2 is shown.
      Podcast_1626919701_203dad33a5.access$4500(this.this$0);
      this.this$0.showingTrackInfo = true;
      Podcast_1626919701_203dad33a5.access$4900(this.this$0);
      this.this$0.showDialog(2);
   }
}
