/*
 * Receives the lookup result for an asset or remote track and turns it into the info dialog. It
 * fills the activity's trackInfo fields from the item and the result, and ends the lookup so no
 * pending item is saved with the state. It then replaces progress dialog 3 with a freshly built
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483599$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483599 audio;
    final AudioItem item;

    Audio483599$TrackInfoLoadedListener(Audio483599 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item, and the comment is always cleared.
        this.audio.removeDialog(3);
        Audio483599.endTrackInfoLookup(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // do not remain.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio483599.dropTrackInfoDialog(this.audio);
        // onPrepareDialog fills the view only while trackInfoShown is true, so it has to be set
        // before showDialog.
        this.audio.trackInfoShown = true;
        Audio483599.resetTrackInfoScroll(this.audio);
        this.audio.showDialog(2);
    }
}
