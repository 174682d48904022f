/*
 * When a track-info lookup finishes, closes dialog 3 and copies the item's title and description
 * and the tags found into the screen's info fields. It then opens dialog 2 to show them.
 */
package com.mivorio.dev805483.app912635;

/**
 * Audio610122's listener for the asset and remote tasks: shows the item's title and
 * description with the tag title, artist and album the task found, as the screen's own
 * TrackInfoCallback.12.java does.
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
        outer.removeDialog(3);
        Audio610122.endTrackInfoLookup(outer);
        outer.infoItemTitle = item.title;
        outer.infoTrackTitle = info.title;
        outer.infoArtist = info.artist;
        outer.infoAlbum = info.album;
        // Cleared so a comment from an earlier track doesn't show with this one.
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        Audio610122.dropTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        Audio610122.resetTrackInfoScroll(outer);
        // Shown last, after every info field is set.
        outer.showDialog(2);
    }
}
