/*
 * Forwards a stream-info download for one item to Audio609953. A track result goes to
 * showTrackInfo together with the item fixed at construction, and error codes -3 and -1 leave
 * their message in the activity's lastBadHtml. The activity and item never change after
 * construction.
 */
package com.mivorio.dev805483.app912635;

/**
 * Listener tied to one item. It forwards the track result for that item to the activity.
 */
final class Audio609953$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
  final Audio609953 activity;
  final AudioItem item;

  Audio609953$TrackInfoDownloadListener(Audio609953 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void handleTrackResult(TrackInfo2 trackInfo) {
    this.activity.showTrackInfo(this.item, trackInfo);
  }
  
  /**
   * Other error codes are ignored.
   */
  @Override
  public final void onError(String message, int code) {
    // Remember the message only for error codes -3 and -1
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = message; 
  }
}
