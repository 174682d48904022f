/*
 * Routes the outcome of a stream-info download for one item back to its Audio483605 owner. A
 * result is forwarded to Audio483605.showTrackInfo together with the item this listener was built
 * for. A failure with code -3 or -1 leaves its html in the owner's lastBadHtml field.
 */
package com.mivorio.dev805483.app912635;

/**
 * Listener bound to one owner and one item.
 */
final class Audio483605$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
   final Audio483605 owner;
   final AudioItem item;

   Audio483605$TrackInfoDownloadListener(Audio483605 audio, AudioItem audioItem) {
      this.owner = audio;
      this.item = audioItem;
   }

   @Override
   public final void onLoaded(TrackInfo2 info) {
      Audio483605.showTrackInfo(this.owner, this.item, info);
   }

   @Override
   public final void onFailed(String html, int code) {
      // Only codes -3 and -1 keep the html on the owner. Any other failure is ignored.
      if (code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
