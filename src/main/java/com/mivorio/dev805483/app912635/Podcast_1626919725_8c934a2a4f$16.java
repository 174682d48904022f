package com.mivorio.dev805483.app912635;

/**
 * Fills the info fields for one item from its TrackInfo, then shows dialog 2.
 */
final class Podcast_1626919725_8c934a2a4f$16 implements TrackInfoListener {
    final Podcast_1626919725_8c934a2a4f outer_Podcast_1626919725_8c934a2a4f;
    final AudioItem item;

    Podcast_1626919725_8c934a2a4f$16(Podcast_1626919725_8c934a2a4f outer, AudioItem audioItem) {
        this.outer_Podcast_1626919725_8c934a2a4f = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer_Podcast_1626919725_8c934a2a4f.removeDialog(3);
        Podcast_1626919725_8c934a2a4f.resetTrackInfo(this.outer_Podcast_1626919725_8c934a2a4f);
        this.outer_Podcast_1626919725_8c934a2a4f.infoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.outer_Podcast_1626919725_8c934a2a4f.infoArtist = trackInfo.artist;
            this.outer_Podcast_1626919725_8c934a2a4f.infoAlbum = trackInfo.album;
            this.outer_Podcast_1626919725_8c934a2a4f.infoYear = trackInfo.year;
        } else {
            this.outer_Podcast_1626919725_8c934a2a4f.infoArtist = "";
            this.outer_Podcast_1626919725_8c934a2a4f.infoAlbum = "";
            this.outer_Podcast_1626919725_8c934a2a4f.infoYear = "";
        }
        // This field is always cleared, whether or not trackInfo is present.
        this.outer_Podcast_1626919725_8c934a2a4f.infoShoutcast = "";
        this.outer_Podcast_1626919725_8c934a2a4f.infoDescription = this.item.description;
        Podcast_1626919725_8c934a2a4f.refreshTrackInfoViews(this.outer_Podcast_1626919725_8c934a2a4f);
        this.outer_Podcast_1626919725_8c934a2a4f.showingTrackInfo = true;
        // Listeners are notified only after every field is set, so they never see a partly filled
        // state.
        Podcast_1626919725_8c934a2a4f.notifyTrackInfoChanged(this.outer_Podcast_1626919725_8c934a2a4f);
        this.outer_Podcast_1626919725_8c934a2a4f.showDialog(2);
    }
}
