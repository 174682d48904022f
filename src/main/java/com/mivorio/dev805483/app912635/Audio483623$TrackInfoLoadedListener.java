/*
 * Callback for a finished track-info lookup on one item. It writes the result into the activity's
 * shared track-info fields, which dialog 2 then displays. A null result still leads to dialog 2,
 * with artist, album and year left blank.
 */
package com.mivorio.dev805483.app912635;

final class Audio483623$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio483623 outer;
    final AudioItem audioItem;

    Audio483623$TrackInfoLoadedListener(Audio483623 param1, AudioItem item) {
        this.outer = param1;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        outer.removeDialog(3);
        outer.resetPlayListInfoTask();
        outer.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is emptied on this path whatever the result holds.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.setTrackInfoBackgroundColors();
        outer.showingTrackInfo = true;
        outer.showTrackDetailsAgain();
        outer.showDialog(2);
    }
}
