/*
 * Shows track info built from the item alone: closes dialog 3, ends the lookup, resets scrolling,
 * copies the title and description, blanks artist, album, year and comment, then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio609982ShowInfoRunnable implements Runnable {
    final Audio609982 audio;
    final AudioItem item;

    Audio609982ShowInfoRunnable(Audio609982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio609982.endTrackInfoLookup(audio);
        Audio609982.resetTrackInfoScroll(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio609982.dropTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
