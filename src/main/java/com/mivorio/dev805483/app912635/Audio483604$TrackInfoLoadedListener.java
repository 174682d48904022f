/*
 * Receives the info read from an asset or a remote file and copies it into the outer activity's
 * track-info fields, then opens the info dialog. A null result leaves only the item's title and
 * description.
 */
package com.mivorio.dev805483.app912635;

final class Audio483604$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483604 outer;

    final AudioItem item;

    Audio483604$TrackInfoLoadedListener(Audio483604 audio483604, AudioItem item) {
        this.outer = audio483604;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audio483604 audio483604 = this.outer;
        // Dialog 3 is removed before dialog 2 is shown. The outer fields are reset first, so
        // values from an earlier track cannot leak through.
        audio483604.removeDialog(3);
        Audio483604.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Without info, artist, album and year become empty strings rather than null.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio483604.prepareTrackInfo(this.outer);
        // The flag must be true before showDialog(2), since onPrepareDialog fills the view only
        // while it is set.
        this.outer.showingTrackInfo = true;
        // Removing any earlier info dialog makes showDialog build a new one from these fields.
        Audio483604.updateTrackInfoViews(this.outer);
        audio483604 = this.outer;
        audio483604.showDialog(2);
    }
}
