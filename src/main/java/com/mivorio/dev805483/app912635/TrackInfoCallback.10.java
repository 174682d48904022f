/*
 * Handles stream info for one audio item: it removes dialog 3 and the artwork, fills the owner's
 * track info fields, refreshes the view and controls, and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements StreamInfoListener {
    final Audio610006 owner;
    final AudioItem audioItem;

    TrackInfoCallback(Audio610006 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.removeDialog(3);
        owner.removeArtwork();

        owner.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with empty artist, album and year so that no
        // values remain from an earlier track.
        if (streamInfo != null) {
            owner.trackInfoArtist = streamInfo.artist;
            owner.trackInfoAlbum = streamInfo.album;
            owner.trackInfoYear = streamInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.updatePlayerControls();
        owner.showDialog(2);
    }
}
