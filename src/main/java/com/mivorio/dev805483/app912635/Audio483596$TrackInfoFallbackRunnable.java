/*
 * Posted when a local item's asset cannot be opened. It fills the activity's track-info fields
 * from the item alone and opens the info dialog, with the same steps the loaded listener takes.
 */
package com.mivorio.dev805483.app912635;

final class Audio483596$TrackInfoFallbackRunnable implements Runnable {
    Audio483596$TrackInfoFallbackRunnable(final Audio483596 outer, final AudioItem item)
    {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog as with track info, with artist, album and year blank. Here
        // resetTrackInfoScroll runs before the fields are filled.
        owner.removeDialog(3);

        Audio483596.endTrackInfoLookup(owner);
        Audio483596.resetTrackInfoScroll(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        // An empty string hides the statistics section of the info dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio483596.dropTrackInfoDialog(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

    final Audio483596 owner;
    final AudioItem item;
}
