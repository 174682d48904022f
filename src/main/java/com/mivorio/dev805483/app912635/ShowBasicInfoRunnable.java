/*
 * Closes dialog 3, stops the sync timeout, sets the item's title and description while blanking
 * the artist, album, year and shoutcast fields, then builds the popup view and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowBasicInfoRunnable implements Runnable {
    final Audio610114 audio;
    final AudioItem item;

    ShowBasicInfoRunnable(Audio610114 owner, AudioItem item) {
        audio = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelSyncTimeout();
        audio.fadeVolumeInDown();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.createViewForPopupInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
