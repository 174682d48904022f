/*
 * Handles a lookup that ends without tags on an Audio483590 screen. Dialog 3 is removed, the
 * lookup is ended through the screen's helpers, and dialog 2 opens with only what the AudioItem
 * itself carries.
 */
package com.mivorio.dev805483.app912635;

final class Audio483590$TrackInfoFallbackRunnable implements Runnable {
    final Audio483590 outer;
    final AudioItem item;

    Audio483590$TrackInfoFallbackRunnable(Audio483590 audio483590, AudioItem audioItem) {
        this.outer = audio483590;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows track info from the item alone. Title and description come from the item, and
        // every other field is cleared.
        this.outer.removeDialog(3);
        Audio483590.endTrackInfoLookup(this.outer);
        Audio483590.resetTrackInfoScroll(this.outer);
        // The fields are filled before showDialog(2) is called, with showingTrackInfo set just
        // before it.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        // Empty strings, not null, matching what the loaded listener writes when no info arrives.
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Called after all six fields are written and before the flag and showDialog(2), the same
        // place it takes in the loaded listener.
        Audio483590.dropTrackInfoDialog(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
