/*
 * Completes an asset or remote track info fetch started in Audio483708.onPrepareDialog. It removes
 * the progress dialog, clears trackInfoTask and fills the title and URL from the item, with
 * artist, album and genre from the info. It then resets the scroll and opens dialog 2, whose
 * preparation reads these fields.
 */
package com.mivorio.dev805483.app912635;

final class Audio483708$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483708 owner;
    final AudioItem item;

    Audio483708$TrackInfoLoadedListener(Audio483708 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio483708.endTrackInfoLookup(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog. The detail fields are set to empty strings so values
        // from an earlier track do not remain.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoGenre = info.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }

        // The comment is always cleared, because TrackInfo supplies none here.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoUrl = this.item.url;
        Audio483708.resetTrackInfoScroll(this.owner);
        // Set before the dialog is shown.
        this.owner.showingTrackInfo = true;
        // Cleared so that onSaveInstanceState no longer saves the item as a lookup still in
        // progress.
        Audio483708.clearPendingTrackInfoItem(this.owner);
        this.owner.showDialog(2);
    }
}
