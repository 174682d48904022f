/*
 * Runnable for one AudioItem with no metadata. On the outer activity it closes dialog 3, stops the
 * info progress and updates the progress bar. It then fills the track info fields, updates the
 * rate text and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919729_c97c2f199d$TrackInfoFallbackRunnable implements Runnable {
    Podcast_1626919729_c97c2f199d$TrackInfoFallbackRunnable(Podcast_1626919729_c97c2f199d outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    private final Podcast_1626919729_c97c2f199d outer;
    private final AudioItem item;

    @Override
    public void run() {
        // This path fills in only the item's title and description. All other track fields are
        // blanked before dialog 2 opens.
        final Podcast_1626919729_c97c2f199d cApp = outer;
        cApp.removeDialog(3);
        cApp.stopInfoProgress();
        cApp.updateProgressBar();
        cApp.trackInfoTitle = item.title;
        cApp.trackInfoArtist = "";
        cApp.trackInfoAlbum = "";
        cApp.trackInfoYear = "";
        cApp.trackInfoShoutcast = "";
        cApp.trackInfoDescription = item.description;
        // Runs after all six fields are written and before the flag is set.
        cApp.updateTrackInfoRateText();
        cApp.showingTrackInfo = true;
        cApp.showDialog(2);
    }
}
