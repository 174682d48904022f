package com.mivorio.dev805483.app912635;

final class Audio483611$18
  implements Runnable
{
  final Audio483611 this$0;
  final AudioItem val$item;

  Audio483611$18(Audio483611 paramAudio483611, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio483611;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Shows the item's own title and description with every lookup field blank. Here the dialog is
    // prepared before the fields are filled.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
