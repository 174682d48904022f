/*
 * Turns an asset or remote track-info result for one item into the info dialog. It closes the
 * progress dialog, ends the lookup, copies the fields into the owner, redraws the views and shows
 * dialog 2. Null artist, album or genre values pass through unchanged, and their rows are then
 * hidden.
 */
package com.mivorio.dev805483.app912635;

final class Audio610139$TrackInfoLoadedListener
        implements TrackInfoListener {
    final AudioItem item;
    final Audio610139 owner;

    Audio610139$TrackInfoLoadedListener(Audio610139 audio610139, AudioItem audioItem) {
        this.owner = audio610139;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio610139.endTrackInfoLookup(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null result still shows the dialog with the title and description. The other fields
        // are cleared so values from an earlier track do not remain.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audio610139.updateTrackInfoViews(this.owner);
        // The ready flag is set before dialog 2 is shown.
        this.owner.trackInfoReady = true;
        // Resetting the scroll after updateTrackInfoViews still takes effect, because the scroll
        // that method posts reads trackInfoScrollY only when it runs.
        Audio610139.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
