package com.mivorio.dev805483.app912635;

final class Audio610147$18
  implements Runnable
{
  final Audio610147 this$0;
  final AudioItem val$a;

  Audio610147$18(Audio610147 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Opens the same dialog as when info arrives, showing title and description with every fetched
    // field blank.
    this$0.removeDialog(3);
    Audio610147.access$5300(this$0);
    Audio610147.access$5500(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio610147.access$5100(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
