package com.mivorio.dev805483.app912635;

final class Audio610128$17 implements TrackInfoListener {
    final Audio610128 this$0;
    final AudioItem val$item;

    Audio610128$17(Audio610128 audio610128, AudioItem audioItem) {
        this.this$0 = audio610128;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // With null info, artist, album and year show blank; title and description always come
        // from the item.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        // Views are refreshed and the flag is set before the dialog is prepared and shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
