/*
 * Shown when an asset track's file cannot be opened. It replaces the progress dialog with the info
 * dialog built only from the item's title and description, after ending the lookup and resetting
 * the scroll offset.
 */
package com.mivorio.dev805483.app912635;

final class Audio483659$TrackInfoFallbackRunnable implements java.lang.Runnable {
    final Audio483659   outer;
    final AudioItem audioItem;
    Audio483659$TrackInfoFallbackRunnable(final Audio483659 audio, final AudioItem pAudioItem) {
        this.outer = audio;
        this.audioItem = pAudioItem;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Clears trackInfoTask and gettingTrackInfoItem, so onSaveInstanceState no longer records
        // a lookup in progress.
        Audio483659.resetTrackInfo(this.outer);
        // Here the dialog is prepared before the fields are set, unlike in the listener path.
        Audio483659.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        // refreshTrackInfo removes any dialog 2 built for earlier fields, so showDialog below
        // builds it afresh from the values just set.
        Audio483659.refreshTrackInfo(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
