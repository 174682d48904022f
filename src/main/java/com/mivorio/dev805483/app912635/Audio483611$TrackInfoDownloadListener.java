/*
 * Relays a MetadataTask download for one AudioItem to the owning Audio483611. A completed
 * DownloadResult is passed to showTrackInfo together with the captured item, so the owner knows
 * which track the result belongs to.
 */
package com.mivorio.dev805483.app912635;

final class Audio483611$TrackInfoDownloadListener
  implements MetadataTask.DownloadListener2
{
  final Audio483611 outer;
  final AudioItem item;

  Audio483611$TrackInfoDownloadListener(Audio483611 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onDownloadError(String html, int code)
  {
    // Only these two error codes record the returned text in lastBadHtml; other errors are
    // ignored.
    if ((code == -3) || (code == -1))
    {
      this.outer.lastBadHtml = html;
    }
  }
}
