/*
 * Runnable that shows the track info dialog for an item without fetched details: artist, album,
 * year and Shoutcast fields are blanked, and only title and description come from the item. Unlike
 * TrackInfoReceiver, it prepares the dialog before filling these fields.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoUpdateTask implements Runnable {

    final AudioItem item;
    final Audio609994 owner;

    TrackInfoUpdateTask(Audio609994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
