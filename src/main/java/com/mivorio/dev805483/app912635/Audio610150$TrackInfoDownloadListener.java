/*
 * Callback handed to a TrackInfoDownloader for one AudioItem of an Audio610150 screen. A
 * successful result is passed to Audio610150.showTrackInfo along with the item the listener was
 * built for. An error can record its message in the activity's lastErrorMessage field.
 */
package com.mivorio.dev805483.app912635;

final class Audio610150$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{
  final Audio610150 audio;
  final AudioItem item;

  Audio610150$TrackInfoDownloadListener(Audio610150 outer, AudioItem item)
  {
    this.audio = outer;this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    // The track info is forwarded together with the item this listener was created for.
    Audio610150.showTrackInfo(this.audio, this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 record the message. Other codes leave lastErrorMessage unchanged.
    if ((code == -3) || (code == -1))
      this.audio.lastErrorMessage = html;
  }
}
