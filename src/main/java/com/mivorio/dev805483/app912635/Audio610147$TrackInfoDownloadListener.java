/*
 * Listener handed to StreamInfoTask for one live-stream item. Downloaded stream info goes with
 * that item to Audio610147.showTrackInfo, which clears the lookup state and posts the dialog work
 * to the activity's handler. lastUrl is volatile, so a url written here from another thread is
 * seen by the main thread.
 */
package com.mivorio.dev805483.app912635;

final class Audio610147$TrackInfoDownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Audio610147 outer;
  final AudioItem item;

  Audio610147$TrackInfoDownloadListener(Audio610147 activity, AudioItem item)
  {
    outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 info)
  {
    Audio610147.showTrackInfo(outer, item, info);
  }

  @Override
  public final void onStatus(String url, int code)
  {
    // Only codes -3 and -1 record the url in lastUrl, and any other code is ignored.
    if ((code == -3) || (code == -1))
      outer.lastUrl = url;
  }
}
