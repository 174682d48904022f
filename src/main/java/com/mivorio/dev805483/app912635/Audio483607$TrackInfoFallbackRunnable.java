/*
 * Runnable that fills the outer activity's track-info fields from an AudioItem alone, blanking
 * artist, album, year and the shoutcast text, and then asks the activity to show dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483607$TrackInfoFallbackRunnable implements Runnable {
    final Audio483607 audio;
    final AudioItem item;

    Audio483607$TrackInfoFallbackRunnable(Audio483607 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback used when there is no TrackInfo: only the item's title and
        // description are filled in.
        final Audio483607 audio = this.audio;
        audio.removeDialog(3);

        Audio483607.endTrackInfoLookup(audio);
        // No track info is available, so show the dialog with the item's own details only.
        Audio483607.resetTrackInfoScroll(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Called only after every field has been written and just before the flag and
        // showDialog(2), the same place the TrackInfo listener calls it.
        Audio483607.dropTrackInfoDialog(audio);

        // Set before showDialog(2), as in the TrackInfo path.
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
