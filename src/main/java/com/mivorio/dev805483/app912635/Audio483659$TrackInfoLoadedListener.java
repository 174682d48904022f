/*
 * Listener shared by AssetInfoTask and StorageLoadTask for one AudioItem. When the file's
 * TrackInfo arrives, it removes the progress dialog, ends the lookup, fills the screen's
 * track-info fields from the item and the result, and opens dialog 2 at its top.
 */
package com.mivorio.dev805483.app912635;

final class Audio483659$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483659   outer;
    final AudioItem audioItem;
    Audio483659$TrackInfoLoadedListener(final Audio483659 audio, final AudioItem pAudioItem) {
        this.outer = audio;
        this.audioItem = pAudioItem;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Clearing the task and item first means a configuration change from now on does not try
        // to resume the lookup.
        Audio483659.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        // With no track info, artist, album and year are cleared, so nothing is left over from a
        // previous item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        // The fields are filled and refreshed before the dialog is prepared and shown.
        Audio483659.refreshTrackInfo(this.outer);
        // showingTrackInfo must be set before showDialog, because onPrepareDialog fills dialog 2's
        // sections only while this flag is true.
        this.outer.showingTrackInfo = true;
        Audio483659.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
