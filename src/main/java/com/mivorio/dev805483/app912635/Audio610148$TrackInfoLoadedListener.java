/*
 * Listener for a finished TrackInfo lookup on an Audio610148 screen. It holds the screen and the
 * AudioItem being looked up. When the result arrives, it writes the screen's package-visible track
 * info fields, mixing the item's own title and description with the result's artist, album and
 * year. It calls the screen's static helpers around those writes and sets showingTrackInfo before
 * switching dialogs.
 */
package com.mivorio.dev805483.app912635;

final class Audio610148$TrackInfoLoadedListener implements TrackInfoListener {
    final Audio610148 activity;
    final AudioItem item;

    Audio610148$TrackInfoLoadedListener(Audio610148 audio610148, AudioItem audioitem) {
        activity = audio610148;
        item = audioitem;
    }

    /**
     * Title and description always come from the item. With a null trackinfo, artist, album and
     * year are shown empty. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio610148.endTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio610148.dropTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        // Unlike the fallback runnable, the scroll reset comes after every field is filled, just
        // before dialog 2 is shown.
        Audio610148.resetTrackInfoScroll(activity);
        activity.showDialog(2);
    }
}
