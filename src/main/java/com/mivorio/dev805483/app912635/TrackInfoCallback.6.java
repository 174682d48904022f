/*
 * When track info arrives, closes dialog 3 and the refresh spinner, then fills the outer screen's
 * fields: title and description come from the item, and artist, album and year from the result. It
 * then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio609966 outer;
    final AudioItem item;

    TrackInfoCallback(Audio609966 audio609966, AudioItem aItem) {
        outer = audio609966;
        item = aItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio609966.dismissRefreshSpinner(outer);
        outer.trackInfoTitle = item.title;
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
        Audio609966.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio609966.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
