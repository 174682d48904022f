package com.mivorio.dev805483.app912635;

final class Audio483650$16 implements DownloadTask.DownloadListener2 {
  final Audio483650 this$0;

  final AudioItem val$item;

  Audio483650$16(Audio483650 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result) {
    this.this$0.onTrackInfoReady(val$item, result);
  }

  @Override
  public final void onDownloadError(String errorPage, int errorId) {
    // Only error ids -3 and -1 record the error page. Other ids are ignored, and nothing reaches
    // the activity.
    switch (errorId) {
      case -3:
      case -1:
        this.this$0.lastErrorPage = errorPage;
        break;
    }
  }
}
