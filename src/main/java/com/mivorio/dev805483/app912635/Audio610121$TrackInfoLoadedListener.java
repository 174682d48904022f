/*
 * Success path of an Audio610121 track info lookup for one AudioItem: the result is copied into
 * the screen's info fields, a static helper on the screen applies them, and dialog 2 is opened.
 * Unlike the fallback runnable, the scroll reset here runs after the fields are applied rather
 * than before.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the outer screen's info fields for one item from the lookup result, then opens dialog 2.
 */
final class Audio610121$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio610121 outer;
    final AudioItem item;

    Audio610121$TrackInfoLoadedListener(Audio610121 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        this.outer.removeDialog(3);
        Audio610121.endTrackInfoLookup(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre blank and only title
        // and source set.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // The comment field is always cleared; the lookup never supplies one.
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.source;
        Audio610121.applyTrackInfoFields(this.outer);
        // Set before showDialog so the dialog is built with the flag already true.
        this.outer.showingInfo = true;
        Audio610121.resetTrackInfoScroll(this.outer);
        this.outer.showDialog(2);
    }
}
