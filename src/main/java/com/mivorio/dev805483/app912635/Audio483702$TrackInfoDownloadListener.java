/*
 * Bridges a metadata download for one item back to its Audio483702 activity. A finished
 * DownloadResult is handed to the activity's static showTrackInfo together with the bound item.
 * Status reports only update the activity's lastBadHtml, and only for the two codes checked below.
 */
package com.mivorio.dev805483.app912635;

/**
 * Bound to one item; the finished result goes to showTrackInfo together with that item.
 */
final class Audio483702$TrackInfoDownloadListener implements MetadataTask.DownloadListener2
{
  final Audio483702 outer;
  final AudioItem item;

  Audio483702$TrackInfoDownloadListener(Audio483702 audio, AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onDownloadFinished(DownloadResult result)
  {
    Audio483702.showTrackInfo(this.outer, this.item, result);
  }

  @Override
  public final void onDownloadStatus(String html, int status)
  {
    // Only statuses -3 and -1 store the html; any other status keeps the previous lastBadHtml.
    if ((status == -3) || (status == -1))
      this.outer.lastBadHtml = html;
  }
}
