/*
 * Bridges a stream-info download back to Audio483645 for one captured item. A result is handed,
 * together with that item, to the activity's static showTrackInfo. A download error never shows
 * anything and at most leaves its html in the activity's lastBadHtml field.
 */
package com.mivorio.dev805483.app912635;

final class Audio483645$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
   final Audio483645 outer;
   final AudioItem item;

   Audio483645$TrackInfoDownloadListener(Audio483645 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      Audio483645.showTrackInfo(this.outer, this.item, trackInfo);
   }

   @Override
   public final void onDownloadError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned html on the activity. Any other error is
      // ignored here.
      if(errorCode == -3 || errorCode == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
