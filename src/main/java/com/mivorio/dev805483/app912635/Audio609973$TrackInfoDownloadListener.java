package com.mivorio.dev805483.app912635;

final class Audio609973$TrackInfoDownloadListener
  implements StreamInfoTask.DownloadListener2
{
  final Audio609973 outer;
  final AudioItem item;

  Audio609973$TrackInfoDownloadListener(Audio609973 paramAudio609973, AudioItem paramAudioItem)
  {
    outer = paramAudio609973;
    item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(TrackInfo2 paramTrackInfo2)
  {
    Audio609973.showTrackInfo(outer, item, paramTrackInfo2);
  }

  @Override
  public final void onDownloadFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the failing response text in lastBadHtml. All other codes are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      outer.lastBadHtml = paramString;
  }
}
