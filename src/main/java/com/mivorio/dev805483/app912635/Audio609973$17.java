package com.mivorio.dev805483.app912635;

final class Audio609973$17 implements TrackInfoListener
{
  final Audio609973 this$0;
  final AudioItem val$a;

  Audio609973$17(Audio609973 paramAudio609973, AudioItem paramAudioItem)
  {
    this$0 = paramAudio609973;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio609973.access$5300(this$0);
    this$0.trackInfoTitle = val$a.title;
    // Null track info still shows the dialog, with artist, album and year left blank. Title and
    // description always come from the item.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio609973.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio609973.access$5500(this$0);
    this$0.showDialog(2);
  }
}
