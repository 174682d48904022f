/*
 * Posted when an asset cannot be opened for tag reading. It closes progress dialog 3, clears the
 * lookup state in Audio609956 and opens dialog 2 with only the item's title and location, leaving
 * the tag fields empty.
 */
package com.mivorio.dev805483.app912635;

final class Audio609956$TrackInfoFallbackRunnable implements Runnable {
    final Audio609956 audio;
    final AudioItem item;

    Audio609956$TrackInfoFallbackRunnable(Audio609956 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio609956.endTrackInfoLookup(this.audio);
        Audio609956.clearPendingTrackInfoItem(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackAlbum = "";
        this.audio.trackArtist = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackLocation = this.item.location;
        Audio609956.resetTrackInfoScroll(this.audio);
        // Set before showDialog, because onPrepareDialog fills the sections only while this flag
        // is true.
        this.audio.trackInfoShown = true;
        this.audio.showDialog(2);
    }
}
