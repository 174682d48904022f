/*
 * Receives the metadata from the AssetInfoTask or RemoteInfoTask that onPrepareDialog starts, and
 * shows it in dialog 2 of Audio483694. It ends the lookup, copies title and description from the
 * item and artist, album and genre from the result, and resets the scroll. Last, it clears the
 * pending item, so a later instance save does not restore the fetch.
 */
package com.mivorio.dev805483.app912635;

final class Audio483694$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483694 outer;
    final AudioItem audio;

    Audio483694$TrackInfoLoadedListener(final Audio483694 outer, final AudioItem audio) {
        this.outer = outer;
        this.audio = audio;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and genre
        // so values from an earlier track are not shown. infoComment is always cleared, and
        // infoRequested is set before showDialog.
        this.outer.removeDialog(3);
        Audio483694.endTrackInfoLookup(this.outer);
        this.outer.infoTitle = this.audio.title;
        if (info != null) {
            this.outer.infoArtist = info.artist;
            this.outer.infoAlbum = info.album;
            // The genre fills the section that onCreateDialog heads as genre, in the views that
            // other screens use for the year.
            this.outer.infoGenre = info.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audio.description;
        Audio483694.resetTrackInfoScroll(this.outer);
        this.outer.infoRequested = true;
        Audio483694.clearPendingTrackInfoItem(this.outer);
        this.outer.showDialog(2);
    }
}
