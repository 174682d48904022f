package com.mivorio.dev805483.app912635;

final class Audio483694$18 implements Runnable {
    final /* synthetic */ Audio483694 this$0;
    final /* synthetic */ AudioItem val$audio;

    Audio483694$18(final Audio483694 this$0, final AudioItem val$audio) {
        this.this$0 = this$0;
        this.val$audio = val$audio;
    }

    @Override
    public final void run() {
        // This runs when no track info is available. Only the title and description come from the
        // item and every other field is blanked. access$5500 runs here before the fields are
        // filled, unlike in the listener.
        this.this$0.removeDialog(3);
        Audio483694.access$5300(this.this$0);
        Audio483694.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$audio.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audio.description;
        Audio483694.access$5100(this.this$0);
        this.this$0.infoRequested = true;
        this.this$0.showDialog(2);
    }
}
