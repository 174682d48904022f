/*
 * Finishes an Audio610006 track-info lookup. It clears the owner's infoTask and pendingItem,
 * copies the result into the owner's trackInfo fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Audio610006's listener for the asset and remote tasks: shows the item's title and
 * description with the artist, album and year the task found.
 */
final class Audio610006TrackInfoCallback implements TrackInfoCallback {
    final Audio610006 owner;
    final AudioItem audioItem;

    Audio610006TrackInfoCallback(Audio610006 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void update(AudioItem found, TrackInfo info) {
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.removeDialog(3);
        // Title and description come from the item given to the constructor; the found argument is
        // never read, and info is read without a null check.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
