/*
 * Posted when an asset track's file cannot be opened, so the info dialog still opens using only
 * the item's title and description. The literal ids 3 and 2 are the activity's progress and info
 * dialogs.
 */
package com.mivorio.dev805483.app912635;

final class Audio483599$TrackInfoFallbackRunnable implements Runnable {
    final Audio483599 audio;
    final AudioItem item;

    Audio483599$TrackInfoFallbackRunnable(Audio483599 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Fills the same fields as the track info listener, with artist, album, year and comment
        // blank. Here resetTrackInfoScroll runs before the fields are set.
        this.audio.removeDialog(3);
        Audio483599.endTrackInfoLookup(this.audio);
        Audio483599.resetTrackInfoScroll(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        // Dropping dialog 2 makes showDialog build it anew, so its view is inflated fresh for
        // these fields.
        Audio483599.dropTrackInfoDialog(this.audio);
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
