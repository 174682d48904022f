/*
 * Receives stream-info results for one AudioItem and passes track data to the owner together with
 * that item. On error it stores the message only for codes -3 and -1.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements
    StreamInfoTask.DownloadListener2 {
  final Podcast_1626919756_c1a6b22bb7 owner;

  private final AudioItem item;

  TrackInfoDownloadListener(Podcast_1626919756_c1a6b22bb7 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 track) {
    Podcast_1626919756_c1a6b22bb7.access$2700(owner, item, track);
  }

  @Override
  public final void onError(String error, int code) {
    // Any other error code is dropped without changing the owner.
    if (code == -3 || code == -1) {
      owner.streamError = error;
    }
  }
}
