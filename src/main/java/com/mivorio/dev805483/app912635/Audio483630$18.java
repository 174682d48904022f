package com.mivorio.dev805483.app912635;

final class Audio483630$18 implements Runnable {
    final Audio483630 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        // This fills the same dialog fields as the track info listener, but with no lookup result:
        // only the item's title and description are set.
        this$0.removeDialog(3);
        Audio483630.access$5300(this$0);
        Audio483630.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio483630.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio483630$18(Audio483630 audio483630, AudioItem audioitem) {
        this$0 = audio483630;
        val$item = audioitem;
    }
}
