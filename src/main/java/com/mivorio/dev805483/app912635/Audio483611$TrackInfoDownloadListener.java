package com.mivorio.dev805483.app912635;

final class Audio483611$TrackInfoDownloadListener
  implements MetadataTask.DownloadListener2
{
  final Audio483611 outer;
  final AudioItem item;

  Audio483611$TrackInfoDownloadListener(Audio483611 paramAudio483611, AudioItem paramAudioItem)
  {
    this.outer = paramAudio483611;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.outer.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only these two error codes record the returned text in lastBadHtml; other errors are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.outer.lastBadHtml = paramString;
    }
  }
}
