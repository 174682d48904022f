/*
 * Receives a lookup result for Audio610131 and shows it in dialog 2 in place of dialog 3. Title
 * and description always come from the item given to the constructor, and artist, album and year
 * from info. Shoutcast is blanked. info must not be null, because its fields are read without a
 * check.
 */
package com.mivorio.dev805483.app912635;

/**
 * Audio610131's listener for the asset and remote tasks: shows the item's title and
 * description with the artist, album and year the task found.
 */
final class Audio610131TrackInfoCallback implements TrackInfoCallback {
    final Audio610131 audio;
    final AudioItem item;

    Audio610131TrackInfoCallback(Audio610131 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void update(AudioItem found, TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = info.artist;
        audio.trackInfoAlbum = info.album;
        audio.trackInfoYear = info.year;
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
