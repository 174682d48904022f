package com.mivorio.dev805483.app912635;

final class Audio483723$17 implements TrackInfoListener {

    final Audio483723 this$0;

    /** The AudioItem to which this TrackInfoListener belongs  */

    private final AudioItem item;


    Audio483723$17 (Audio483723 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the running task stopped before dialog 2 is shown with the new
        // fields.
        this$0.removeDialog(3);
        this$0.stopTrackInfoTask();
        this$0.infoTitle = item.title;

        // A null trackInfo clears artist, album and genre, so values from an earlier track never
        // remain.
        if (trackInfo != null ) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }

        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        this$0.updateTrackInfoViews();
        // The ready flag is set after the views are filled and before refreshState runs.
        this$0.trackInfoReady = true;
        this$0.refreshState();
        this$0.showDialog(2);
    }
}
