/*
 * When track info arrives, fills audio's track fields from item and from the received TrackInfo,
 * then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio609975 audio;
    final AudioItem item;

    TrackInfoCallback(Audio609975 audio2, AudioItem item2) {
        audio = audio2;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio609975.access$5300(audio);
        audio.trackTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio609975.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio609975.access$5500(audio);
        audio.showDialog(2);
    }
}
