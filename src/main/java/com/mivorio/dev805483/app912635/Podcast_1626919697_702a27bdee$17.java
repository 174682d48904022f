package com.mivorio.dev805483.app912635;

/**
 * Shows track info from the item alone when there is no metadata.
 */
final class Podcast_1626919697_702a27bdee$17 implements Runnable {
    final Podcast_1626919697_702a27bdee this$0;
    final AudioItem val$item;

    Podcast_1626919697_702a27bdee$17(Podcast_1626919697_702a27bdee outerInstance, AudioItem audioItem) {
        this.this$0 = outerInstance;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier track do not
        // show.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoDisplay();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
