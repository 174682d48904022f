/*
 * TrackInfoListener bound to one AudioItem that runs when metadata arrives. It dismisses dialog 3,
 * resets the outer screen's track info state, writes all six track info fields, refreshes the
 * display and opens dialog 2. Only artist, album and year can come from the metadata.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields for one item from its metadata, then shows the dialog.
 */
final class Podcast_1626919697_702a27bdee$TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast_1626919697_702a27bdee outer;
    final AudioItem item;


    Podcast_1626919697_702a27bdee$TrackInfoLoadedListener(Podcast_1626919697_702a27bdee outerInstance, AudioItem audioItem) {
        this.outer = outerInstance;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Dialog 3 is removed first on both the null and the non-null metadata path.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata gives blank artist, album and year instead of keeping earlier values.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoYear = trackMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the metadata.
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoDisplay();
        // Set before the dialog is shown, so the dialog opens with these fields filled.
        this.outer.showingTrackInfo = true;
        // Unlike the fallback runnable, prepareTrackInfoDialog runs here only after the fields are
        // filled and the display is updated.
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
