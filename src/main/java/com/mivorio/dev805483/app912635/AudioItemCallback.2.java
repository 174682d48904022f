/*
 * Passes the outcome of a stream-info download for one AudioItem back to the owning Audio609952,
 * handing ready track data to its access$3300 method.
 */
package com.mivorio.dev805483.app912635;

final class AudioItemCallback
  implements StreamInfoTask.DownloadListener2
{
  final Audio609952 outer;
  final AudioItem item;

  AudioItemCallback(Audio609952 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onDataReady(TrackInfo2 trackInfo)
  {
    Audio609952.access$3300(this.outer, this.item, trackInfo);
  }

  @Override
  public final void onErrorCode(String html, int errorCode)
  {
    // Only these two codes store the HTML; any other code leaves lastErrorHtml as it was.
    if ((errorCode == -1) || (errorCode == -3))
      this.outer.lastErrorHtml = html;
  }
}
