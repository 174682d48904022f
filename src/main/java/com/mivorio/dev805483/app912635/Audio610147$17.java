package com.mivorio.dev805483.app912635;

final class Audio610147$17
  implements TrackInfoListener
{
  final Audio610147 this$0;
  final AudioItem val$a;

  Audio610147$17(Audio610147 activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // A null info still opens the dialog, with empty artist, album and year, so the item's title
    // and description always show.
    this$0.removeDialog(3);
    Audio610147.access$5300(this$0);
    this$0.trackInfoTitle = val$a.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Audio610147.access$5100(this$0);
    this$0.trackInfoShown = true;
    Audio610147.access$5500(this$0);
    this$0.showDialog(2);
  }
}
