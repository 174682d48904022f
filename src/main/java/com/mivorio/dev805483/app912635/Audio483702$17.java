package com.mivorio.dev805483.app912635;

final class Audio483702$17 implements TrackInfoListener
{
  final Audio483702 this$0;
  final AudioItem val$item;

  Audio483702$17(Audio483702 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo info)
  {
    // Every track info field is filled before showDialog(2) so the dialog shows this item's
    // values.
    this.this$0.removeDialog(3);
    Audio483702.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      // With no info, artist, album and year are blanked so values from an earlier track do not
      // remain.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio483702.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio483702.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
