/*
 * Shows the track info dialog for one AudioItem with only its title and description, clearing the
 * looked-up fields.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackDialogRunnable implements Runnable {

    final Audio609958 owner;
    final AudioItem item;

    ShowTrackDialogRunnable(Audio609958 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the listener's null-result path, except that the scroll is reset before
        // the fields are set; showDialog(2) stays last so the dialog reads the new values.
        owner.removeDialog(3);
        Audio609958.endTrackInfoLookup(owner);
        Audio609958.resetTrackInfoScroll(owner);
        owner.trackInfoItemTitle = item.title;
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio609958.dropTrackInfoDialog(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
