package com.mivorio.dev805483.app912635;

/**
 * Fills the activity's info fields for one item from the lookup result, then shows dialog 2.
 */
final class Audio483639$17 implements TrackInfoListener
{
  final Audio483639 this$0;
  final AudioItem val$item;

  Audio483639$17(Audio483639 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.stopLookup();
    this.this$0.infoTitle = this.val$item.title;
    // A null result blanks artist, album and genre so values from an earlier item are not shown.
    if (info != null)
    {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoGenre = info.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoSource = this.val$item.source;
    // updateTrackInfo runs before infoAvailable becomes true.
    this.this$0.updateTrackInfo();
    this.this$0.infoAvailable = true;
    this.this$0.clearLookupTask();
    this.this$0.showDialog(2);
  }
}
