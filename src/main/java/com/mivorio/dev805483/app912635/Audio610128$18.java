package com.mivorio.dev805483.app912635;

final class Audio610128$18 implements Runnable {
    final Audio610128 this$0;
    final AudioItem val$item;

    Audio610128$18(Audio610128 audio610128, AudioItem audioItem) {
        this.this$0 = audio610128;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's title and description, every other field left
        // blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoProgress();
        // Unlike the info listener, the dialog is prepared here before the fields are set.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
