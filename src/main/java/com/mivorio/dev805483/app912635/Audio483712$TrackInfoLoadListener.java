/*
 * Listener that fills the owner's track info fields when a lookup returns, then shows dialog 2.
 * The title and description come from the audio item. Artist, album and year come from the result
 * when there is one.
 */
package com.mivorio.dev805483.app912635;

final class Audio483712$TrackInfoLoadListener implements TrackInfoListener {
    final Audio483712 owner;
    final AudioItem item;

    Audio483712$TrackInfoLoadListener(final Audio483712 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio483712.dismissLoadingDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year empty.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This listener always leaves the shoutcast field empty.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio483712.refreshTrackInfoFields(this.owner);
        this.owner.showingTrackInfo = true;
        Audio483712.clearTrackInfoFields(this.owner);
        this.owner.showDialog(2);
    }
}
