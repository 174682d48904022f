/*
 * Receives the TrackInfo from the AssetInfoTask or RemoteInfoTask that Audio610149's
 * onPrepareDialog starts for one AudioItem. It swaps the wait dialog for the info dialog: dialog 3
 * is removed, the pending task and item are cleared, the screen's track info fields are filled and
 * dialog 2 is shown. showTrackInfoDialog only fills a view that is already inflated. On first use
 * there is no view yet, and onPrepareDialog fills it when dialog 2 opens.
 */
package com.mivorio.dev805483.app912635;

final class Audio610149$TrackInfoLoadedListener
implements TrackInfoListener {
    final Audio610149 outer;
    final AudioItem item;

    Audio610149$TrackInfoLoadedListener(Audio610149 audio610149, AudioItem audioItem) {
        this.outer = audio610149;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideShoutcastInfo();
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked rather than left from the
        // previous track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Dialog 3 is removed before dialog 2 is shown, and every field is filled before
        // showTrackInfoDialog and showDialog are called.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        // setTrackDialogLabel runs after showTrackInfoDialog, but the scroll that method posts
        // reads trackInfoScrollY only when it runs, so the offset it applies is still 0.
        this.outer.setTrackDialogLabel();
        this.outer.showDialog(2);
    }
}
