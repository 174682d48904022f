package com.mivorio.dev805483.app912635;

final class Audio483694$17 implements TrackInfoListener {
    final /* synthetic */ Audio483694 this$0;
    final /* synthetic */ AudioItem val$audio;

    Audio483694$17(final Audio483694 this$0, final AudioItem val$audio) {
        this.this$0 = this$0;
        this.val$audio = val$audio;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and genre
        // so values from an earlier track are not shown. infoComment is always cleared, and
        // infoRequested is set before showDialog.
        this.this$0.removeDialog(3);
        Audio483694.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$audio.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$audio.description;
        Audio483694.access$5100(this.this$0);
        this.this$0.infoRequested = true;
        Audio483694.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
