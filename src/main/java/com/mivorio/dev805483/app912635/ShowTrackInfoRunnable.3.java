/*
 * Runnable that shows the track-info dialog for an AudioItem using only the item's title and
 * description, with the artist, album, year and shoutcast fields blanked.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio483732 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio483732 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and all of the owner's fields are set before showDialog(2) is
        // called.
        owner.removeDialog(3);
        owner.addTrackListenerIfNeeded();
        owner.updateTrackNumbers();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoBitmap();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
