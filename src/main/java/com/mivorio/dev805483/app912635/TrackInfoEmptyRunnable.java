/*
 * Shows the owner's track info dialog for an item that has no downloaded info. It closes dialog 3,
 * ends the lookup, resets the scroll, takes the title and description from the item with every
 * other field empty, and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

    /**
     * Gives the same field values as TrackInfoReadyListener with null info. Unlike that listener,
     * it calls resetTrackInfoScroll before setting the fields.
     */
    final class TrackInfoEmptyRunnable implements Runnable {
        private final AudioItem item;
        private final Audio483621 owner;

        TrackInfoEmptyRunnable(Audio483621 owner, AudioItem audioItem) {
            this.owner = owner;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            Audio483621.endTrackInfoLookup(owner);
            Audio483621.resetTrackInfoScroll(owner);

            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            Audio483621.dropTrackInfoDialog(owner);
            // Set before showDialog(2), so the flag is already true when the dialog is shown.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
