/*
 * Forwards a downloaded track-info result to the Audio483625 instance together with the AudioItem
 * it was created for, and keeps the raw HTML there as lastBadHtml when the result code is -3 or
 * -1.
 */
package com.mivorio.dev805483.app912635;

final class DownloadCallback implements TrackInfoDownloader.DownloadListener2 {
  final Audio483625 outer;
  final AudioItem item;

  DownloadCallback(Audio483625 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoDownloaded(final TrackInfo2 trackInfo) {
    outer.handleDownloadedTrackInfo(item, trackInfo);
  }

  @Override
  public final void onDownloadResult(final String html, final int result) {
    if (result == -3 || result == -1) {
      outer.lastBadHtml = html;
    }
  }
}
