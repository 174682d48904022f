/*
 * Listener that passes parsed track info for item on to Audio483628.access$3300, and stores the
 * status text in lastErrorHtml when onStatus reports code -3 or -1.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{

  final Audio483628 audio;
  final AudioItem item;

  TrackInfoDownloadListener(Audio483628 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 parsedTrackInfo)
  {
    Audio483628.access$3300(audio, item, parsedTrackInfo);
  }

  @Override
  public final void onStatus(String info, int code)
  {
    if (code == -3 || code == -1)
      audio.lastErrorHtml = info;
  }
}
