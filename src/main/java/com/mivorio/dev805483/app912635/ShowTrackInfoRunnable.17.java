/*
 * Runnable that fills the owner's track-info fields from one AudioItem, then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Podcast_1626919796_81c6415d46 owner;

    ShowTrackInfoRunnable(Podcast_1626919796_81c6415d46 owner, AudioItem audioItem){
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.getArtwork();
        owner.clearForceTrackInfo();
        // Only the title and description come from the item; the other fields are blanked so
        // values from an earlier track are not kept.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
