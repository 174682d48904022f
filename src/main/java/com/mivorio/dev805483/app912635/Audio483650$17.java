package com.mivorio.dev805483.app912635;

final class Audio483650$17 implements TrackInfoListener {
  final Audio483650 this$0;

  final AudioItem val$item;

  Audio483650$17(Audio483650 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  @Override
  public final void onTrackInfoReady(TrackInfo info) {
    // Closes the pending dialog, then fills the info fields and shows the info dialog.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // The title always comes from the audio item
    this.this$0.trackInfoTitle = val$item.title;
    if(info != null){
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }else{
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared for an audio item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = val$item.description;
    this.this$0.updateTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoView();
    this.this$0.showDialog(2);
  }
}
