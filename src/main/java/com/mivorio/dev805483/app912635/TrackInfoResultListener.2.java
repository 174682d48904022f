/*
 * Handles a track info result for one AudioItem. It removes dialog 3, stops the request, and fills
 * the owner's fields: title and description from the item, artist, album and year from the result.
 * It then refreshes the state and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoResultListener implements TrackInfoListener {
    final Audio610111 owner;
    final AudioItem item;

    TrackInfoResultListener(final Audio610111 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoRetrieved(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();

        owner.trackTitle = item.title;
        // A null result blanks artist, album and year, so values from a previous track do not
        // remain.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        // The refresh comes after showingTrackInfo is set, so it sees the flag as true.
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }

}
