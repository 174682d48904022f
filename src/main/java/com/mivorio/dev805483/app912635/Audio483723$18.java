package com.mivorio.dev805483.app912635;

final class Audio483723$18 implements Runnable {

    final Audio483723 this$0;

    /** The AudioItem whose track info is shown */
    private final AudioItem item;


    Audio483723$18(Audio483723 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    /**
     * This shows dialog 2 with only the item's title and description. Artist, album, genre and
     * comment are cleared so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTrackInfoTask();
        this$0.refreshState();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
