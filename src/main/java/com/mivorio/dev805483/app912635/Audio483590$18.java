package com.mivorio.dev805483.app912635;

final class Audio483590$18 implements Runnable {
    final Audio483590 this$0;
    final AudioItem val$item;

    Audio483590$18(Audio483590 audio483590, AudioItem audioItem) {
        this.this$0 = audio483590;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows track info from the item alone. Title and description come from the item, and
        // every other field is cleared.
        this.this$0.removeDialog(3);
        Audio483590.access$5300(this.this$0);
        Audio483590.access$5500(this.this$0);
        // The fields are filled before showDialog(2) is called, with showingTrackInfo set just
        // before it.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio483590.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
