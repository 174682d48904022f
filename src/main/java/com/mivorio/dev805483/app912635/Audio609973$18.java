package com.mivorio.dev805483.app912635;

final class Audio609973$18 implements Runnable
{
  final Audio609973 this$0;
  final AudioItem val$a;

  Audio609973$18(Audio609973 paramAudio609973, AudioItem paramAudioItem)
  {
    this$0 = paramAudio609973;
    val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description, and all other fields blank.
    this$0.removeDialog(3);
    Audio609973.access$5300(this$0);
    Audio609973.access$5500(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio609973.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
