/*
 * Turns the metadata loaded for one item into the Audio483665 track info fields and opens dialog 2
 * with them. The item supplies title and description, and the TrackInfo supplies artist, album and
 * year when one arrives. Every field is written before updateTrackInfoViews and showDialog(2) read
 * the screen's state.
 */
package com.mivorio.dev805483.app912635;

final class Audio483665$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483665 audio;
    final AudioItem item;

    Audio483665$TrackInfoLoadedListener(Audio483665 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.hideLoadingIndicator();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog. The three metadata fields become empty strings,
        // never null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here it is called after the views are updated; Audio483665$TrackInfoFallbackRunnable calls it before.
        audio.clearTrackInfoFields();
        audio.showDialog(2);
    }
}
