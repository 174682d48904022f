/*
 * Fills the owner's track-info fields from a TrackInfo result and the item's title and
 * description, formats them, and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio483743 owner;
    final AudioItem item;

    TrackInfoCallback(Audio483743 audio, AudioItem track) {
        owner = audio;
        item = track;
    }

    @Override
    public final void onTrackInfo (TrackInfo info) {
        owner.removeDialog(3);
        owner.disconnectProgressDialogListener();

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoDialog();
        owner.showDialog(2);
    }
}
