/*
 * Posted when an asset's info cannot be opened. It closes the wait dialog, clears the pending
 * lookup and opens the track-info dialog filled only from the item's own title and description.
 */
package com.mivorio.dev805483.app912635;

final class Audio483604$TrackInfoFallbackRunnable implements Runnable {
    final Audio483604 outer;

    final AudioItem item;

    Audio483604$TrackInfoFallbackRunnable(Audio483604 audio483604, AudioItem item) {
        this.outer = audio483604;
        this.item = item;
    }

    @Override
    public final void run() {
        Audio483604 audio483604 = this.outer;
        // This has the same flow as Audio483604$TrackInfoLoadedListener but with no track info. Views are refreshed
        // from the reset state before the title and description are set.
        audio483604.removeDialog(3);
        Audio483604.resetTrackInfo(this.outer);
        // Removing dialog 2 here makes the later showDialog(2) call onCreateDialog, so a fresh
        // view is inflated for the fields set below.
        Audio483604.updateTrackInfoViews(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Only the item's own title and description are shown. Every other field is emptied.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio483604.prepareTrackInfo(this.outer);
        // Set before showDialog, because onPrepareDialog fills the view only while this flag is
        // true.
        this.outer.showingTrackInfo = true;
        audio483604 = this.outer;
        audio483604.showDialog(2);
    }
}
