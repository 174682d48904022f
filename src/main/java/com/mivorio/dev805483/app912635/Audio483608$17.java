package com.mivorio.dev805483.app912635;

final class Audio483608$17
  implements TrackInfoListener
{
  final Audio483608 this$0;
  final AudioItem val$item;
  
  Audio483608$17(Audio483608 outer, AudioItem item)
  {
    this.this$0 = outer;
    this.val$item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed first, and every trackInfo field is set before showDialog(2).
    this.this$0.removeDialog(3);
    Audio483608.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null trackInfo, artist, album and year are blanked so values from an earlier item are
    // not shown.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always blank here. Title and description always come from the item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio483608.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio483608.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
