package com.mivorio.dev805483.app912635;

final class Audio483645$16 implements StreamInfoTask.DownloadListener2 {
   final Audio483645 this$0;
   final AudioItem val$item;

   Audio483645$16(Audio483645 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      Audio483645.showTrackInfo(this.this$0, this.val$item, trackInfo);
   }

   @Override
   public final void onDownloadError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the returned html on the activity. Any other error is
      // ignored here.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
