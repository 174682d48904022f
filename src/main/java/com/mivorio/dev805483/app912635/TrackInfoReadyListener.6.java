/*
 * Listener that, once track info arrives, removes dialog 3, fills the owner's track-info fields
 * from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReadyListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast_1626919796_81c6415d46 owner;

    TrackInfoReadyListener(Podcast_1626919796_81c6415d46 owner, AudioItem audioItem){
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.getArtwork();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of reading them, so values from an
        // earlier track are not kept.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
        }
        // Shoutcast is cleared on both paths, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayTrackInfo();
        owner.showingTrackInfo = true;
        owner.clearForceTrackInfo();
        owner.showDialog(2);
    }
}
