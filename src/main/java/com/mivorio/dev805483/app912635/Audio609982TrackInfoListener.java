/*
 * Receives a track-info lookup result and shows it: closes dialog 3, ends the lookup, fills the
 * title and description from the item and artist, album and year from the result, then opens
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio609982TrackInfoListener implements TrackInfoListener {
    final Audio609982 audio;
    final AudioItem item;

    Audio609982TrackInfoListener(Audio609982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio609982.endTrackInfoLookup(audio);
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio609982.dropTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        Audio609982.resetTrackInfoScroll(audio);
        audio.showDialog(2);
    }
}
