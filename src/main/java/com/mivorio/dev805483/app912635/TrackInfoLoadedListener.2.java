/*
 * Fills the owner's track-info fields when loading finishes and then shows dialog 2, like
 * ShowTrackInfoRunnable but with artist, album and year taken from the loaded TrackInfo.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483732 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio483732 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.addTrackListenerIfNeeded();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank rather than
        // left over from an earlier track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoBitmap();
        owner.showingTrackInfo = true;
        // Here track numbers are refreshed after the fields are set and just before showDialog(2).
        owner.updateTrackNumbers();
        owner.showDialog(2);
    }
}
