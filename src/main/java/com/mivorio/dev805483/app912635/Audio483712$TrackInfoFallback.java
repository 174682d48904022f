/*
 * Runnable that shows the track info dialog from the audio item alone. It removes dialog 3 and the
 * loading dialog, resets the owner's fields, and fills the title and description from the item
 * with the other fields empty. It then refreshes the fields and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483712$TrackInfoFallback implements Runnable {
    final Audio483712 owner;
    final AudioItem item;

    Audio483712$TrackInfoFallback(final Audio483712 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio483712.dismissLoadingDialog(this.owner);
        // Cleared before the new values are assigned and refreshed, so nothing from an earlier
        // track is left.
        Audio483712.clearTrackInfoFields(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio483712.refreshTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
