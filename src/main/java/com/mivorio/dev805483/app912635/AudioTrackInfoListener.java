/*
 * Fills the activity's track info fields for one AudioItem once a lookup finishes, then shows the
 * info dialog.
 */
package com.mivorio.dev805483.app912635;

final class AudioTrackInfoListener implements TrackInfoListener {

    final Audio609958 owner;
    final AudioItem item;

    AudioTrackInfoListener(Audio609958 audioActivity, AudioItem audioActivityItem) {
        owner = audioActivity;
        item = audioActivityItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup ended before the fields are filled, and showDialog(2)
        // comes last so the dialog is built from the new values.
        owner.removeDialog(3);
        Audio609958.endTrackInfoLookup(owner);
        owner.trackInfoItemTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoTitle = trackInfo.title;
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
        } else {
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio609958.dropTrackInfoDialog(owner);
        owner.trackInfoReady = true;
        Audio609958.resetTrackInfoScroll(owner);
        owner.showDialog(2);
    }
}
