/*
 * Shows the owner's dialog 2 using only the AudioItem's own title and description, after clearing
 * the request, resetting the dialog and blanking the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio483734 owner;

    TrackInfoFallback(Audio483734 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio483734.clearTrackInfoRequest(this.owner);
        Audio483734.resetTrackInfoDialog(this.owner);
        this.owner.mTrackInfoTitle = this.item.title;
        this.owner.mTrackInfoArtist = "";
        this.owner.mTrackInfoAlbum = "";
        this.owner.mTrackInfoYear = "";
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.description;
        // Every field is assigned before formatTrackInfo and showDialog(2), so none keeps a value
        // from an earlier track.
        Audio483734.formatTrackInfo(this.owner);
        this.owner.mShowingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
