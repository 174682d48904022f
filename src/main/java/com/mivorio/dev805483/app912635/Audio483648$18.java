package com.mivorio.dev805483.app912635;

/**
 * Shows the item's own title and description with every lookup field blank.
 */
final class Audio483648$18 implements Runnable
{
  final Audio483648 this$0;
  final AudioItem val$item;

  Audio483648$18(Audio483648 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissProgressDialog();
    this.this$0.showAppAd();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // Fields are filled before updateTrackDisplay and showDialog(2), so both read this item's
    // values.
    this.this$0.updateTrackDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
