package com.mivorio.dev805483.app912635;

final class Audio609997$18
  implements Runnable
{
  final Audio609997 this$0;
  final AudioItem val$a;

  Audio609997$18(Audio609997 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // This has the same outcome as a track info result with no info. Title and description come
    // from the item and the other fields are blank.
    this$0.removeDialog(3);
    Audio609997.access$5300(this$0);
    Audio609997.access$5500(this$0);
    this$0.trackTitle = val$a.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$a.description;
    Audio609997.access$5100(this$0);
    this$0.showTrackInfo = true;
    this$0.showDialog(2);
  }
}
