package com.mivorio.dev805483.app912635;

/**
 * Audio610122's listener for the asset and remote tasks: shows the item's title and
 * description with the artist, album and year the task found.
 */
final class NoCacheTrackInfoCallback implements TrackInfoListener {
    final Audio610122 outer;
    final AudioItem item;

    NoCacheTrackInfoCallback(Audio610122 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo2 info) {
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        outer.removeDialog(3);
        outer.infoItemTitle = item.title;
        outer.infoArtist = info.artist;
        outer.infoAlbum = info.album;
        outer.trackInfoYear = info.year;
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
