/*
 * Shows the owner's track info dialog for one audio item using only its title and description, and
 * clears the artist, album, year and shoutcast fields so nothing from an earlier track remains.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoRunnable implements Runnable {
    final Audio610006 owner;
    final AudioItem audioItem;

    TrackInfoRunnable(Audio610006 _owner, AudioItem _audioItem) {
        owner = _owner;
        audioItem = _audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeArtwork();

        // Player controls are refreshed here before showingTrackInfo is set.
        owner.updatePlayerControls();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
