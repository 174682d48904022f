/*
 * Receives a TrackInfo result for one item on an Audio610143 screen. It removes dialog 3 and calls
 * clearTrackInfo, then writes the item's title, the result's artist, album and year, a blank
 * shoutcast and the item's description into the activity's fields. After that it prepares the
 * view, sets showingTrackInfo, refreshes the view and shows dialog 2. Title and description always
 * come from the item, whatever the result holds.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields from the result, then shows dialog 2 in place of dialog 3.
 */
final class Audio610143$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio610143 audio;
    final AudioItem item;

    Audio610143$TrackInfoLoadedListener(Audio610143 audio610143, AudioItem audioItem) {
        this.audio = audio610143;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev805483.app912635.TrackInfoListener
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // When the result is null, artist, album and year are set to empty strings so the view
        // gets blank values.
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast text comes only from stream lookups, so on this path it is blank whether or
        // not a result arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The fields are filled before the view is prepared and refreshed, because the view reads
        // them.
        this.audio.prepareTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoView();
        this.audio.showDialog(2);
    }
}
