package com.mivorio.dev805483.app912635;

final class Audio483590$17 implements TrackInfoListener {
    final Audio483590 this$0;
    final AudioItem val$item;

    Audio483590$17(Audio483590 audio483590, AudioItem audioItem) {
        this.this$0 = audio483590;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.this$0.removeDialog(3);
        Audio483590.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio483590.access$5100(this.this$0);
        // The flag is set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        Audio483590.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
