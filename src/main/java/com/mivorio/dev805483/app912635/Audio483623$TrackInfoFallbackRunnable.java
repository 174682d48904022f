/*
 * Runnable for one item that shows dialog 2 without any lookup result. It closes dialog 3 and
 * calls resetPlayListInfoTask and showTrackDetailsAgain. It fills the activity's shared fields
 * with only the item's title and description, blanks the others, sets the background colors and
 * then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483623$TrackInfoFallbackRunnable implements Runnable {
    final Audio483623 outer;
    final AudioItem audioItem;

    Audio483623$TrackInfoFallbackRunnable(Audio483623 param, AudioItem item) {
        this.outer = param;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetPlayListInfoTask();
        outer.showTrackDetailsAgain();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.setTrackInfoBackgroundColors();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
