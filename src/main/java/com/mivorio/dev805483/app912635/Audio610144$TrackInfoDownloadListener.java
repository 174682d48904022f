/*
 * Callback for a stream info download started for one item on an Audio610144 screen. onDownloaded
 * hands the result and the stored item to the activity's static showTrackInfo helper. onFailed can
 * only write lastBadHtml, the value isDifferentFromLast compares a stream URI against before
 * another query.
 */
package com.mivorio.dev805483.app912635;

final class Audio610144$TrackInfoDownloadListener
implements TrackInfoDownloader.DownloadListener2
{
  final Audio610144 activity;
  final AudioItem item;

  Audio610144$TrackInfoDownloadListener(Audio610144 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 info)
  {
    // The item is passed together with the downloaded info.
    Audio610144.showTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onFailed(String html, int responseCode)
  {
    // Only these two codes record the page. Other failures leave lastBadHtml as it was.
    if ((responseCode == -3) || (responseCode == -1))
    {
      this.activity.lastBadHtml = html;
    }
  }
}
