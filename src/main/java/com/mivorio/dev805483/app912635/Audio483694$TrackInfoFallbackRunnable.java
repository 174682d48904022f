/*
 * Posted by onPrepareDialog when a track's asset cannot be opened, it shows dialog 2 for that item
 * with only its title and description. It removes the progress dialog, ends the lookup, resets the
 * scroll and sets infoRequested, so that onPrepareDialog fills the dialog's views.
 */
package com.mivorio.dev805483.app912635;

final class Audio483694$TrackInfoFallbackRunnable implements Runnable {
    final Audio483694 outer;
    final AudioItem audio;

    Audio483694$TrackInfoFallbackRunnable(final Audio483694 outer, final AudioItem audio) {
        this.outer = outer;
        this.audio = audio;
    }

    @Override
    public final void run() {
        // This runs when no track info is available. Only the title and description come from the
        // item and every other field is blanked. clearPendingTrackInfoItem runs here before the fields are
        // filled, unlike in the listener.
        this.outer.removeDialog(3);
        Audio483694.endTrackInfoLookup(this.outer);
        Audio483694.clearPendingTrackInfoItem(this.outer);
        this.outer.infoTitle = this.audio.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audio.description;
        Audio483694.resetTrackInfoScroll(this.outer);
        this.outer.infoRequested = true;
        this.outer.showDialog(2);
    }
}
