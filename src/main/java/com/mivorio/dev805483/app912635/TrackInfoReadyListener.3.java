/*
 * Takes a TrackInfo for one AudioItem, closes the owner's dialog 3 and clears the request. It then
 * copies the item's title and description, plus the info's artist, album and year, into the owner,
 * then formats them and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReadyListener implements TrackInfoListener {
    final AudioItem item;
    final Audio483734 owner;

    TrackInfoReadyListener(Audio483734 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio483734.clearTrackInfoRequest(this.owner);
        this.owner.mTrackInfoTitle = this.item.title;
        // A null info blanks artist, album and year rather than keeping values from an earlier
        // track.
        if(info != null) {
            this.owner.mTrackInfoArtist = info.artist;
            this.owner.mTrackInfoAlbum = info.album;
            this.owner.mTrackInfoYear = info.year;
        } else {
            this.owner.mTrackInfoArtist = "";
            this.owner.mTrackInfoAlbum = "";
            this.owner.mTrackInfoYear = "";
        }

        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.description;
        Audio483734.formatTrackInfo(this.owner);
        this.owner.mShowingTrackInfo = true;
        // Unlike TrackInfoFallback, the dialog is reset here after formatting, just before it is
        // shown.
        Audio483734.resetTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
