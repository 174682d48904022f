package com.mivorio.dev805483.app912635;

final class Audio483611$17
  implements MetadataTask.TrackInfoListener
{
  final Audio483611 this$0;
  final AudioItem val$item;

  Audio483611$17(Audio483611 paramAudio483611, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio483611;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    // Fields are reset first so nothing from a previously shown track remains. Title and
    // description always come from the item, not the lookup.
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;

    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // Without lookup data, the artist, album and year are shown blank.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;

    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
