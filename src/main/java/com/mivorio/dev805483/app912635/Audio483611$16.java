package com.mivorio.dev805483.app912635;

final class Audio483611$16
  implements MetadataTask.DownloadListener2
{
  final Audio483611 this$0;
  final AudioItem val$item;

  Audio483611$16(Audio483611 paramAudio483611, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio483611;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult)
  {
    this.this$0.showTrackInfo(this.val$item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only these two error codes record the returned text in lastBadHtml; other errors are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.this$0.lastBadHtml = paramString;
    }
  }
}
