/*
 * Fills the activity's track-info fields from the AudioItem alone, blanking artist, album, genre
 * and comment, refreshes the display and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio610129 activity;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio610129 audio610129, AudioItem audioItem) {
        this.activity = audio610129;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio610129.stopTrackInfoLoading(activity);
        Audio610129.prepareTrackInfoDialog(activity);
        activity.trackTitle = this.audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = this.audioItem.description;
        Audio610129.updateTrackInfo(activity);
        // The flag is set after updateTrackInfo and before showDialog, so the dialog opens with
        // the fields already filled.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
