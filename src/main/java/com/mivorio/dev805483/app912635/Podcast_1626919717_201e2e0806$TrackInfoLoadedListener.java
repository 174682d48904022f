/*
 * TrackInfoListener for one AudioItem. It dismisses dialog 3, ends the lookup, and writes title
 * and description from the item and artist, album and year from the TrackInfo. It then drops the
 * old info dialog, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the info for one AudioItem once its metadata has loaded.
 */
final class Podcast_1626919717_201e2e0806$TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast_1626919717_201e2e0806 outer;
    final AudioItem item;

    Podcast_1626919717_201e2e0806$TrackInfoLoadedListener(Podcast_1626919717_201e2e0806 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev805483.app912635.TrackInfoListener
    public final void onTrackInfoLoaded(TrackInfo result) {
        this.outer.removeDialog(3);
        // endTrackInfoLookup runs before any field changes, on both the null and non-null paths.
        Podcast_1626919717_201e2e0806.endTrackInfoLookup(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track never show
        // with this one.
        if (result != null) {
            this.outer.trackArtist = result.artist;
            this.outer.trackAlbum = result.album;
            this.outer.trackYear = result.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // The Shoutcast field is cleared on every path.
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Podcast_1626919717_201e2e0806.dropTrackInfoDialog(this.outer);
        this.outer.showingTrackInfo = true;
        // The scroll reset comes after the flag is set and just before showDialog(2).
        Podcast_1626919717_201e2e0806.resetTrackInfoScroll(this.outer);
        this.outer.showDialog(2);
    }
}
