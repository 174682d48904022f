package com.mivorio.dev805483.app912635;

final class Audio610149$18
implements Runnable {
    final /* synthetic */ Audio610149 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio610149$18(Audio610149 audio610149, AudioItem audioItem) {
        this.this$0 = audio610149;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideShoutcastInfo();
        this.this$0.setTrackDialogLabel();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
