/*
 * Posted by Audio610149's onPrepareDialog when an asset item's file cannot be opened. When run, it
 * removes the wait dialog and clears the lookup task and item through hideShoutcastInfo. It resets
 * the info scroll to the top and fills the title and description from the item, leaving the other
 * fields empty. It then refills the dialog view if one exists and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610149$TrackInfoFallbackRunnable
implements Runnable {
    final Audio610149 outer;
    final AudioItem item;

    Audio610149$TrackInfoFallbackRunnable(Audio610149 audio610149, AudioItem audioItem) {
        this.outer = audio610149;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideShoutcastInfo();
        this.outer.setTrackDialogLabel();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
