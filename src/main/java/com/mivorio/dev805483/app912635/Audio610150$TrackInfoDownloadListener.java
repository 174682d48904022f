package com.mivorio.dev805483.app912635;

final class Audio610150$TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener2
{
  final Audio610150 audio;
  final AudioItem item;

  Audio610150$TrackInfoDownloadListener(Audio610150 paramAudio610150, AudioItem paramAudioItem)
  {
    this.audio = paramAudio610150;this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    // The track info is forwarded together with the item this listener was created for.
    Audio610150.showTrackInfo(this.audio, this.item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message. Other codes leave lastErrorMessage unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.audio.lastErrorMessage = paramString;
  }
}
