/*
 * Attached by Audio609997 to the MetadataTask it starts for a live stream. A downloaded TrackInfo2
 * goes with the captured item to Audio609997.showTrackInfo, and status messages land in
 * trackInfoMessage, the value isNewHtml compares against.
 */
package com.mivorio.dev805483.app912635;

final class Audio609997$TrackInfoDownloadListener
  implements TrackInfoDownloader.DownloadListener2
{
  final Audio609997 outer;
  final AudioItem item;

  Audio609997$TrackInfoDownloadListener(Audio609997 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 info)
  {
    Audio609997.showTrackInfo(outer, item, info);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 keep their message. Other status codes are ignored.
    if ((code == -3) || (code == -1))
      outer.trackInfoMessage = message;
  }
}
