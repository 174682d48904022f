package com.mivorio.dev805483.app912635;

final class Audio609997$17
  implements TrackInfoListener
{
  final Audio609997 this$0;
  final AudioItem val$a;

  Audio609997$17(Audio609997 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Closes dialog 3 before opening dialog 2 with the details.
    this$0.removeDialog(3);
    Audio609997.access$5300(this$0);
    this$0.trackTitle = val$a.title;
    if (info != null) {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackGenre = info.genre;
    }
    else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    Audio609997.access$5100(this$0);
    this$0.showTrackInfo = true;
    Audio609997.access$5500(this$0);
    this$0.showDialog(2);
  }
}
