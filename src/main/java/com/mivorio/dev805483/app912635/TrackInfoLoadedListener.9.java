/*
 * Once a track-info lookup ends, closes dialog 3, stops the lookup and shows dialog 2 filled with
 * the item's title and description plus the artist, album and year from the result.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Podcast_1626919749_f204ae507b outer;
    final AudioItem item;

    TrackInfoLoadedListener(Podcast_1626919749_f204ae507b outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields blanked so values from an
        // earlier track don't remain.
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
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
