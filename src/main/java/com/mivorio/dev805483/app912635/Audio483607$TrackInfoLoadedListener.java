/*
 * Callback that receives the result of a track-info lookup for one AudioItem and shows it in the
 * outer activity's dialog 2. Artist, album and year come from the TrackInfo, while title and
 * description always come from the item. A null TrackInfo gives the same field values as the
 * fallback runnable.
 */
package com.mivorio.dev805483.app912635;

final class Audio483607$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483607 audio;
    /**
     * The item the lookup was made for, fixed at construction so the result is always paired with
     * it.
     */
    final AudioItem item;

    Audio483607$TrackInfoLoadedListener(Audio483607 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before track info dialog 2 is shown.
        this.audio.removeDialog(3);

        Audio483607.endTrackInfoLookup(this.audio);

        this.audio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year become empty strings rather than staying at
        // the values of an earlier track.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared, because TrackInfo is not used for this field.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;


        Audio483607.dropTrackInfoDialog(this.audio);
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        this.audio.showingTrackInfo = true;

        // Here the scroll reset comes after the flag, but still before showDialog(2).
        Audio483607.resetTrackInfoScroll(this.audio);

        this.audio.showDialog(2);
    }
}
