/*
 * Listener that passes downloaded track info for its item to the owner, and keeps the raw input on
 * the owner when a download ends with code -3 or -1.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
  TrackInfoDownloadListener(Podcast_1626919772_1880d212a1 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }


  @Override
  public final void onTrackInfoDownloaded(TrackInfo2 trackInfo) {
    Podcast_1626919772_1880d212a1.access$2700(owner, item, trackInfo);
  }


  @Override
  public final void onDownloadResult(String savedInput, int result) {
    // Other codes leave lastBadHtml as it was, so it holds the input from the most recent such
    // result.
    if (result == -3 || result == -1) {
      owner.lastBadHtml = savedInput;
    }
  }


  final Podcast_1626919772_1880d212a1 owner;


  final AudioItem item;
}
