/*
 * Receives the TrackInfoListener result for one AudioItem and shows it on the outer activity
 * through dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919790_0f376aebbf$TrackInfoLoadedListener implements TrackInfoListener {
    private final Podcast_1626919790_0f376aebbf outer;
    private final AudioItem item;

    Podcast_1626919790_0f376aebbf$TrackInfoLoadedListener(Podcast_1626919790_0f376aebbf podcast,
            AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // All fields are filled before showDialog(2) so that the dialog can read them. A null
        // trackInfo blanks artist, album and year, so nothing from an earlier track shows.
        outer.removeDialog(3);
        // The receiver is unregistered before any field changes and registered again once all of
        // them are written, so the fields are updated between the two calls.
        outer.unregisterBroadcastReceiver();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // Values from a non-null result are assigned unchanged, so null fields in it stay
            // null.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.registerBroadcastReceiver();
        outer.showingTrackInfo = true;
        // updatePlayerStateToIdle runs after showingTrackInfo is set, just before showDialog(2).
        outer.updatePlayerStateToIdle();
        outer.showDialog(2);
    }
}
