/*
 * Fills the Audio610006 owner's track-info fields and shows dialog 2 without waiting for any task
 * result.
 */
package com.mivorio.dev805483.app912635;

/**
 * Posted by Audio610006 when an asset can't be opened: shows the item's own title and
 * description, every other field blank.
 */
final class Audio610006TrackInfoRunnable implements Runnable {
    final Audio610006 owner;
    final AudioItem audioItem;

    Audio610006TrackInfoRunnable(Audio610006 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        // Unlike Audio610006TrackInfoCallback, this leaves infoTask and pendingItem alone. It
        // closes dialog 3 first, resets the scroll offset and sets showingTrackInfo before
        // showDialog(2).
        owner.removeDialog(3);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
