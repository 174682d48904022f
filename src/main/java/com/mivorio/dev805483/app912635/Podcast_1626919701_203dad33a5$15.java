package com.mivorio.dev805483.app912635;

/**
 * Receives download results for val$track on behalf of this$0.
 */
final class Podcast_1626919701_203dad33a5$15 implements TrackInfoDownloader.DownloadListener2 {
   final Podcast_1626919701_203dad33a5 this$0;
   final AudioItem val$track;

   Podcast_1626919701_203dad33a5$15(Podcast_1626919701_203dad33a5 activity, AudioItem track) {
      this.this$0 = activity;
      this.val$track = track;
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned html. Other codes are ignored.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      Podcast_1626919701_203dad33a5.access$2700(this.this$0, this.val$track, trackInfo);
   }
}
