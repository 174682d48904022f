/*
 * Removes Audio609969's dialog 3, then resets, refills and applies the owner's track-info fields
 * before marking them as showing and opening dialog 2, in that order. The shoutcast field is
 * always emptied on this path.
 */
package com.mivorio.dev805483.app912635;

/**
 * Audio609969's listener for the asset and remote tasks: shows the item's title and
 * description with the artist, album and year the task found.
 */
final class Audio609969TrackInfoCallback implements TrackInfoCallback {
    final Audio609969 owner;
    final AudioItem item;

    Audio609969TrackInfoCallback(Audio609969 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void update(AudioItem found, TrackInfo info) {
        owner.removeDialog(3);
        Audio609969.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = info.artist;
        owner.trackInfoAlbum = info.album;
        owner.trackInfoYear = info.year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio609969.applyTrackInfoFields(owner);
        // Set only after the fields are applied and before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        Audio609969.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
