package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields for one item from its metadata, then shows the dialog.
 */
final class Podcast_1626919697_702a27bdee$16 implements TrackInfoListener {
    final Podcast_1626919697_702a27bdee this$0;
    final AudioItem val$item;


    Podcast_1626919697_702a27bdee$16(Podcast_1626919697_702a27bdee outerInstance, AudioItem audioItem) {
        this.this$0 = outerInstance;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata gives blank artist, album and year instead of keeping earlier values.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the metadata.
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoDisplay();
        // Set before the dialog is shown, so the dialog opens with these fields filled.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
