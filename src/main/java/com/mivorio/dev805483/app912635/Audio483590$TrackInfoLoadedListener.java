/*
 * Receives the TrackInfo for one item on an Audio483590 screen, fills the screen's track-info
 * fields from it and from the item, and then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483590$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483590 outer;
    final AudioItem item;

    Audio483590$TrackInfoLoadedListener(Audio483590 audio483590, AudioItem audioItem) {
        this.outer = audio483590;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.outer.removeDialog(3);
        Audio483590.endTrackInfoLookup(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null info still opens the dialog: artist, album and year become empty, so dialog 2
        // shows only the item's title and description.
        if (info != null) {
            // Values are copied as given; for an info with artist "A" and year "1999", the fields
            // become exactly "A" and "1999".
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio483590.dropTrackInfoDialog(this.outer);
        // The flag is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        // The scroll reset comes after the flag here, whereas the fallback runnable resets it
        // before writing any field.
        Audio483590.resetTrackInfoScroll(this.outer);
        this.outer.showDialog(2);
    }
}
