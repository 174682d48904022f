/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast blanked, after closing dialog 3 and detaching the progress listener.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio483743 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio483743 audio, AudioItem track) {
        owner = audio;
        item = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.disconnectProgressDialogListener();
        owner.clearTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
