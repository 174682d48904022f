/*
 * Finishes a track-info lookup for one AudioItem. onTrackInfo copies the item's title and
 * description and the lookup's artist, album and year into the outer activity's trackInfo fields,
 * then replaces dialog 3 with dialog 2. Dialog 3 is removed and stopInfoProgress is called first.
 * updateTrackInfoRateText and updateProgressBar run only after every field has been set.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919729_c97c2f199d$TrackInfoLoadedListener implements TrackInfoListener {
    Podcast_1626919729_c97c2f199d$TrackInfoLoadedListener(Podcast_1626919729_c97c2f199d outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    private final Podcast_1626919729_c97c2f199d outer;
    private final AudioItem item;

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopInfoProgress();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year. Shoutcast text is always cleared.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoRateText();
        // All fields are set before showDialog(2), so the dialog shows this item's values.
        outer.showingTrackInfo = true;
        outer.updateProgressBar();
        outer.showDialog(2);
    }
}
