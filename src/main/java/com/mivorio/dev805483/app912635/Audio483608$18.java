package com.mivorio.dev805483.app912635;

final class Audio483608$18
  implements Runnable
{
  final Audio483608 this$0;
  final AudioItem val$item;
  
  Audio483608$18(Audio483608 outer, AudioItem item)
  {
    this.this$0 = outer;
    this.val$item = item;
  }
  
  /**
   * Same path as a successful lookup but with no track info: only the item's title and description
   * are filled in.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio483608.access$5300(this.this$0);
    Audio483608.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio483608.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
