/*
 * Shows the track info dialog for an item using only its title and description: it removes dialog
 * 3, ends the lookup, resets the scroll, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483656ShowTrackInfoRunnable implements Runnable {
    final Audio483656 owner;
    final AudioItem item;

    Audio483656ShowTrackInfoRunnable(Audio483656 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio483656.endTrackInfoLookup(owner);
        Audio483656.resetTrackInfoScroll(owner);
        owner.trackInfoTitle = item.title;
        // Cleared so values left from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio483656.dropTrackInfoDialog(owner);
        // Set before showDialog(2), so the flag is already true when the dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
