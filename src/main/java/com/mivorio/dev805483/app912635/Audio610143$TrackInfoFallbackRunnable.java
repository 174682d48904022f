/*
 * Shows dialog 2 for an item when no looked-up info is available. run closes dialog 3 and calls
 * clearTrackInfo and refreshTrackInfoView before the fields are assigned, then calls
 * prepareTrackInfoView after them, sets showingTrackInfo and shows dialog 2. The title and
 * description are copied from the item as they are.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are set to empty strings.
 */
final class Audio610143$TrackInfoFallbackRunnable implements Runnable {
    final Audio610143 audio;
    final AudioItem item;

    Audio610143$TrackInfoFallbackRunnable(Audio610143 audio610143, AudioItem audioItem) {
        this.audio = audio610143;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.refreshTrackInfoView();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
