/*
 * Runnable that replaces dialog 3 with dialog 2 on an Audio610002 and first fills its track fields
 * from one AudioItem, after stopping the track-info listeners and the station info download.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio610002 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio610002 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeTrackInfoListeners();
        audio.cancelStationInfoDownload();
        audio.trackTitle = item.title;
        // Only the title and description come from the item here; TrackInfoReadyListener fills
        // artist, album and year from fetched info.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.loadStationInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
