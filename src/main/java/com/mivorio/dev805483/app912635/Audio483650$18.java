package com.mivorio.dev805483.app912635;

final class Audio483650$18 implements Runnable {
  final Audio483650 this$0;

  final AudioItem val$item;

  Audio483650$18(Audio483650 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.val$item = val$item;
  }

  /**
   * Shows the info dialog with only the item's title and description; artist, album, year and
   * shoutcast are blank.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.refreshTrackInfoView();
    this.this$0.trackInfoTitle = val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = val$item.description;
    this.this$0.updateTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
