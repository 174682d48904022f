/*
 * Runnable that removes dialog 3, stops the owner's track info request and refreshes its state. It
 * then sets the owner's track fields from the item, blanks the rest, and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the track info dialog with the title and description of the item only.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio610111 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio610111 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();
        owner.refreshTrackInfoState();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoText();
        // The flag is set before showDialog, so code that runs while dialog 2 is being shown
        // already sees that track info is on screen.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
