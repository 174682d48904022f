/*
 * Callback for a TrackInfoDownloader lookup on one AudioItem. A result goes to the static
 * Podcast_1626919701_203dad33a5.showTrackInfo along with the outer activity and the track; an
 * error can only update lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

/**
 * Receives download results for track on behalf of outer.
 */
final class Podcast_1626919701_203dad33a5$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2 {
   final Podcast_1626919701_203dad33a5 outer;
   final AudioItem track;

   Podcast_1626919701_203dad33a5$TrackInfoDownloadListener(Podcast_1626919701_203dad33a5 activity, AudioItem track) {
      this.outer = activity;
      this.track = track;
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned html. Other codes are ignored.
      if(errorCode == -3 || errorCode == -1) {
         // Each matching error overwrites the previous text, so only the latest is kept.
         this.outer.lastBadHtml = html;
      }

   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      Podcast_1626919701_203dad33a5.showTrackInfo(this.outer, this.track, trackInfo);
   }
}
