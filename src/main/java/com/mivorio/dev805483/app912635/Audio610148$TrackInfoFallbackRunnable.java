/*
 * Runnable that shows a minimal track info dialog for one AudioItem on an Audio610148 screen. When
 * run, it removes dialog 3 and calls the screen's static lookup and scroll helpers. It then fills
 * the title and description from the item, blanks artist, album, year and the stream text, marks
 * the info as showing and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610148$TrackInfoFallbackRunnable implements Runnable {
    final Audio610148 activity;
    final AudioItem item;

    Audio610148$TrackInfoFallbackRunnable(Audio610148 audio610148, AudioItem audioitem) {
        activity = audio610148;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio610148.endTrackInfoLookup(activity);
        Audio610148.resetTrackInfoScroll(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio610148.dropTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
