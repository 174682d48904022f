package com.mivorio.dev805483.app912635;

final class Audio609973$16
  implements StreamInfoTask.DownloadListener2
{
  final Audio609973 this$0;
  final AudioItem val$a;

  Audio609973$16(Audio609973 paramAudio609973, AudioItem paramAudioItem)
  {
    this$0 = paramAudio609973;
    val$a = paramAudioItem;
  }

  @Override
  public final void onDownloaded(TrackInfo2 paramTrackInfo2)
  {
    Audio609973.access$3300(this$0, val$a, paramTrackInfo2);
  }

  @Override
  public final void onDownloadFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the failing response text in lastBadHtml. All other codes are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadHtml = paramString;
  }
}
