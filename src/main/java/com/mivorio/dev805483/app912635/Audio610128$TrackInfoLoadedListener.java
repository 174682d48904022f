/*
 * Receives parsed track metadata for one item on the Audio610128 screen and turns it into the info
 * dialog. It closes progress dialog 3, writes the trackInfo fields on the outer activity,
 * refreshes their views, then prepares and opens dialog 2. The item given at construction supplies
 * the title and description, and the info supplies artist, album and year.
 */
package com.mivorio.dev805483.app912635;

final class Audio610128$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio610128 outer;
    final AudioItem item;

    Audio610128$TrackInfoLoadedListener(Audio610128 audio610128, AudioItem audioItem) {
        this.outer = audio610128;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // With null info, artist, album and year show blank; title and description always come
        // from the item.
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoProgress();
        this.outer.trackInfoTitle = this.item.title;
        // A non-null info's fields are copied as they are, so a null artist inside it stays null
        // rather than becoming blank.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        // Views are refreshed and the flag is set before the dialog is prepared and shown.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
