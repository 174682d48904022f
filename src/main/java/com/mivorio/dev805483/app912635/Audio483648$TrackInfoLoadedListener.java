/*
 * TrackInfoListener bound to one Audio483648 and the item whose info was requested. On onTrackInfo
 * it removes dialog 3, dismisses the progress dialog and writes title and description from the
 * item. Artist, album and year come from the result or are blanked, and shoutcast is cleared. It
 * then calls updateTrackDisplay, sets showingTrackInfo, calls showAppAd and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields for the captured item and shows dialog 2 once the lookup answers.
 */
final class Audio483648$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483648	    outer;
    final AudioItem		    item;

    Audio483648$TrackInfoLoadedListener(Audio483648 audio, AudioItem item)
    {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.outer.removeDialog(3);
        this.outer.dismissProgressDialog();
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so no values from a previously shown track
        // remain.
        if (info != null)
        {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All fields are set before updateTrackDisplay and showDialog, so both read this item's
        // values.
        this.outer.updateTrackDisplay();
        this.outer.showingTrackInfo = true;
        // In the fallback runnable showAppAd runs before the fields are written; here it runs
        // after the display has been updated.
        this.outer.showAppAd();
        this.outer.showDialog(2);
    }

}
