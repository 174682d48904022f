/*
 * Stream-info download callback tied to one screen and the item it was started for. A success
 * passes screen, item and info to Audio609973.showTrackInfo, and a failure is handled below.
 */
package com.mivorio.dev805483.app912635;

final class Audio609973$TrackInfoDownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Audio609973 outer;
  final AudioItem item;

  Audio609973$TrackInfoDownloadListener(Audio609973 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 info)
  {
    Audio609973.showTrackInfo(outer, item, info);
  }

  @Override
  public final void onDownloadFailed(String html, int code)
  {
    // Only codes -3 and -1 keep the failing response text in lastBadHtml. All other codes are
    // ignored.
    if ((code == -3) || (code == -1))
      outer.lastBadHtml = html;
  }
}
