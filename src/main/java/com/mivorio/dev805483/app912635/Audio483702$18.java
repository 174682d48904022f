package com.mivorio.dev805483.app912635;

final class Audio483702$18 implements Runnable
{
  final Audio483702 this$0;
  final AudioItem val$item;

  Audio483702$18(Audio483702 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Same display as the info listener, but with only title and description; the other fields are
    // blanked.
    this.this$0.removeDialog(3);
    Audio483702.access$5300(this.this$0);
    Audio483702.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio483702.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
