package com.mivorio.dev805483.app912635;

final class Audio610149$17
implements TrackInfoListener {
    final /* synthetic */ Audio610149 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio610149$17(Audio610149 audio610149, AudioItem audioItem) {
        this.this$0 = audio610149;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideShoutcastInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are blanked rather than left from the
        // previous track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Dialog 3 is removed before dialog 2 is shown, and every field is filled before
        // showTrackInfoDialog and showDialog are called.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.setTrackDialogLabel();
        this.this$0.showDialog(2);
    }
}
