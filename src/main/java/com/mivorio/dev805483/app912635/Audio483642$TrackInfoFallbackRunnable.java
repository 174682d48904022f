/*
 * Switches the owning Audio483642 from dialog 3 to dialog 2 for the captured item without using
 * any lookup result. It removes dialog 3 and runs the owner's loading and track-info reset
 * helpers. It then writes all six track-info fields and refreshes the views. Only then does it
 * raise showingTrackInfo and show dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the track dialog with only the item's title and description, leaving the other fields
 * empty.
 */
final class Audio483642$TrackInfoFallbackRunnable implements Runnable {
    final Audio483642 owner;
    final AudioItem item;

    Audio483642$TrackInfoFallbackRunnable(final Audio483642 audio483642activity, final AudioItem audioitem) {
        this.owner = audio483642activity;
        this.item = audioitem;

    }


    @Override
    public final void run() {

        // Removing dialog 3, rather than just dismissing it, discards the managed dialog, so a
        // later showDialog(3) builds it again.
        this.owner.removeDialog(3);

        Audio483642.dismissLoadingState(this.owner);

        Audio483642.resetTrackInfoState(this.owner);

        this.owner.trackInfoTitle = this.item.title;

        this.owner.trackInfoArtist = "";

        this.owner.trackInfoAlbum = "";

        this.owner.trackInfoYear = "";

        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;

        // The fields are assigned before the views are updated, and only then is dialog 2 shown.
        Audio483642.updateTrackInfoViews(this.owner);

        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);

    }
}
