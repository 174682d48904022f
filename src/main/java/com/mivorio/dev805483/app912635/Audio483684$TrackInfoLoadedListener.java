/*
 * Receives the result of a track info lookup for one item and shows it in dialog 2 of Audio483684.
 * The item supplies the title and description, and the result supplies artist, album and year, or
 * blanks when it is null. The shoutcast field is cleared on every call, and the text is built
 * before the info is marked as showing and the dialog opens.
 */
package com.mivorio.dev805483.app912635;

final class Audio483684$TrackInfoLoadedListener implements TrackInfoListener {
    Audio483684$TrackInfoLoadedListener(Audio483684 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and old track info reset first, so nothing from a previous track
        // carries over.
        activity.removeDialog(3);
        Audio483684.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio483684.buildTrackInfoText(activity);
        activity.trackInfoShowing = true;
        // Here the old dialog is dismissed after the fields are filled, while the fallback
        // runnable dismisses it before filling them.
        Audio483684.dismissTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final Audio483684 activity;
    final AudioItem item;
}
