/*
 * Posted to the activity's handler when an asset's track info cannot be opened. It closes progress
 * dialog 3, ends the lookup and clears the pending item through the activity's static helpers,
 * then fills the info fields from the item alone, with the rest blank, and opens info dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483697$TrackInfoFallbackRunnable implements Runnable {
    final Audio483697 audio;
    final AudioItem item;

    Audio483697$TrackInfoFallbackRunnable(Audio483697 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the same fields as the track-info path but with no lookup data: only the item's title
     * and description are kept.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio483697.endTrackInfoLookup(this.audio);
        Audio483697.clearPendingTrackInfoItem(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio483697.resetTrackInfoScroll(this.audio);
        // The flag is set before showDialog(2).
        this.audio.infoDialogChanged = true;
        // onPrepareDialog fills the dialog view only while infoDialogChanged is true.
        this.audio.showDialog(2);
    }
}
