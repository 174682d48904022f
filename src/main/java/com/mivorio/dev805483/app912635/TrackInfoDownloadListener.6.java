/*
 * Relays TrackInfoDownloader results for one AudioItem to the owner: a download shows that item's
 * info, and error codes -3 or -1 keep the returned text in owner.lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

  final Audio483700 owner;

  final AudioItem item;

  TrackInfoDownloadListener(Audio483700 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoDownloaded(DownloadedTrackInfo info) {
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String json, int errorCode) {
    // Other error codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      owner.lastBadHtml = json;
    }
  }

}
