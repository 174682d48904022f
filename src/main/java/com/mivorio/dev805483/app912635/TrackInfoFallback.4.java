/*
 * Dismisses dialog 3 and fills the owner's track-info fields from the item alone, using its title
 * and description with artist, album, year and shoutcast blanked, then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoFallback implements Runnable {
    final Audio610127 owner;
    final AudioItem item;
    TrackInfoFallback(Audio610127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.stopInfoAnimation();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
