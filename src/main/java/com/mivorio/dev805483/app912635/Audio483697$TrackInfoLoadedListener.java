/*
 * Receives the result of an asset or remote track-info lookup and turns it into the info dialog.
 * It closes progress dialog 3 and clears the task and the pending item. It copies the item's title
 * and description and the loaded artist, album and genre into the activity's fields, then opens
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483697$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483697 audio;
    final AudioItem item;

    Audio483697$TrackInfoLoadedListener(Audio483697 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio483697.endTrackInfoLookup(this.audio);
        this.audio.infoTitle = this.item.title;
        // With no info, artist, album and genre become empty strings rather than null.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // The comment is always cleared. The title and description always come from the item, not
        // from the loaded info.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio483697.resetTrackInfoScroll(this.audio);
        // The flag is set before showDialog(2).
        this.audio.infoDialogChanged = true;
        Audio483697.clearPendingTrackInfoItem(this.audio);
        // onPrepareDialog fills the view only while infoDialogChanged is true, so the flag has to
        // be set before this call.
        this.audio.showDialog(2);
    }
}
