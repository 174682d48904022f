package com.mivorio.dev805483.app912635;

/**
 * Shows dialog 2 with only the item's title and source; artist, album, genre and comment are
 * blanked.
 */
final class Audio483639$18 implements Runnable
{
  final Audio483639 this$0;
  final AudioItem val$item;

  Audio483639$18(Audio483639 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.stopLookup();
    this.this$0.clearLookupTask();
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoSource = this.val$item.source;
    this.this$0.updateTrackInfo();
    this.this$0.infoAvailable = true;
    this.this$0.showDialog(2);
  }
}
