/*
 * Posted by Audio483708.onPrepareDialog when an asset's file descriptor cannot be opened. It shows
 * track info dialog 2 with only the item's title and URL. Before that it removes the progress
 * dialog and clears both the running task and the pending item.
 */
package com.mivorio.dev805483.app912635;

final class Audio483708$TrackInfoFallbackRunnable implements Runnable {
    final Audio483708 owner;
    final AudioItem item;

    Audio483708$TrackInfoFallbackRunnable(Audio483708 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio483708.endTrackInfoLookup(this.owner);
        Audio483708.clearPendingTrackInfoItem(this.owner);
        // Fallback used without track info: only the title and URL come from the item, and every
        // detail field is cleared.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.item.url;
        Audio483708.resetTrackInfoScroll(this.owner);
        // onPrepareDialog fills dialog 2 only while showingTrackInfo is true, so the flag is set
        // before showDialog.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
