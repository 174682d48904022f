/*
 * Receives fetched TrackInfo for one AudioItem and fills the track fields on an Audio610002, then
 * replaces dialog 3 with dialog 2; the title and description come from the item in every case.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio610002 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio610002 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.removeTrackInfoListeners();
        audio.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.loadStationInfo();
        audio.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this cancels the station info download after
        // loadStationInfo rather than before it.
        audio.cancelStationInfoDownload();
        audio.showDialog(2);
    }
}
