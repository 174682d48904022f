/*
 * Listener given to Audio483650's StreamInfoTask for one live-stream item. A finished download is
 * passed with that item to onTrackInfoReady, which casts the result to TrackInfo2 and opens the
 * info dialog. An error with id -3 or -1 stores its page in lastErrorPage, which notPending later
 * compares with item urls.
 */
package com.mivorio.dev805483.app912635;

final class Audio483650$TrackInfoDownloadListener implements DownloadTask.DownloadListener2 {
  final Audio483650 outer;

  final AudioItem item;

  Audio483650$TrackInfoDownloadListener(Audio483650 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result) {
    this.outer.onTrackInfoReady(item, result);
  }

  @Override
  public final void onDownloadError(String errorPage, int errorId) {
    // Only error ids -3 and -1 record the error page. Other ids are ignored, and nothing reaches
    // the activity.
    switch (errorId) {
      case -3:
      case -1:
        this.outer.lastErrorPage = errorPage;
        break;
    }
  }
}
