/*
 * Posted when an asset's file descriptor cannot be opened, so the user still gets the info dialog,
 * built from the item's own title and description.
 */
package com.mivorio.dev805483.app912635;

final class Audio610139$TrackInfoFallbackRunnable
        implements Runnable {
    final AudioItem item;
    final Audio610139 owner;

    Audio610139$TrackInfoFallbackRunnable(Audio610139 audio610139, AudioItem audioItem) {
        this.owner = audio610139;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description, clearing every other field, as
     * the null-info path does.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio610139.endTrackInfoLookup(this.owner);
        Audio610139.prepareTrackInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audio610139.updateTrackInfoViews(this.owner);
        // trackInfoReady must be set before showDialog(2), because onPrepareDialog refills the
        // views only while it is true.
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
