package com.mivorio.dev805483.app912635;

/**
 * Audio610150's listener for the asset and remote tasks: shows the item's title and
 * description with the artist, album and year the task found.
 */
final class AssetListener implements TrackInfoListener {
    final Audio610150 audio;
    final AudioItem item;

    AssetListener(Audio610150 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo2 info) {
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = info.artist;
        audio.trackInfoAlbum = info.album;
        audio.trackInfoYear = info.year;
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
