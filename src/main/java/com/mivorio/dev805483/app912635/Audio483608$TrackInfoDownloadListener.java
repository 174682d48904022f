/*
 * Download callback for a stream lookup: an error with code -3 or -1 leaves its message in the
 * activity's lastBadHtml, and a result is passed, together with the stored item, to the activity's
 * static showTrackInfo.
 */
package com.mivorio.dev805483.app912635;

/**
 * Listener for downloading one AudioItem. The item is kept so the result can be matched to it.
 */
final class Audio483608$TrackInfoDownloadListener
  implements Downloader.Listener
{
  final Audio483608 outer;
  final AudioItem item;
  
  Audio483608$TrackInfoDownloadListener(Audio483608 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message as lastBadHtml. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.lastBadHtml = message;
    }
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    Audio483608.showTrackInfo(this.outer, this.item, result);
  }
}
