/*
 * Callback that shows the track info dialog for one item. It removes dialog 3, resets the owner's
 * track info, takes title and description from the item, and takes artist, album and year from the
 * info. It clears the Shoutcast field, refreshes the views, marks info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoReceiver implements TrackInfoListener {

    final Audio609994 owner;
    final AudioItem item;

    TrackInfoReceiver(Audio609994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left as empty strings.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
