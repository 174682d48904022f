/*
 * Runnable that opens the track info dialog for one item when no metadata can be read. The
 * screen's track info fields come from the item alone. The steps run in order: the progress dialog
 * and loading indicator go first, then the fields are written, then the views are refreshed, and
 * only then is the flag set and dialog 2 shown.
 */
package com.mivorio.dev805483.app912635;

final class Audio483665$TrackInfoFallbackRunnable implements Runnable {
    final Audio483665 audio;
    final AudioItem item;

    Audio483665$TrackInfoFallbackRunnable(Audio483665 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as Audio483665$TrackInfoLoadedListener with a null trackInfo: title and description
        // come from the item, and the other fields are blank.
        audio.removeDialog(3);
        audio.hideLoadingIndicator();
        audio.clearTrackInfoFields();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before showDialog so the screen treats the dialog as open from the moment it
        // appears.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
