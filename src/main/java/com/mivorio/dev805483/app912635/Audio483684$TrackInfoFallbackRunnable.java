/*
 * Shows dialog 2 of Audio483684 for one item when no metadata can be had. It closes dialog 3,
 * resets the activity's track info state, takes only the title and description from the item,
 * blanks artist, album, year and shoutcast, and builds the text before marking the info as
 * showing.
 */
package com.mivorio.dev805483.app912635;

final class Audio483684$TrackInfoFallbackRunnable implements Runnable {
    Audio483684$TrackInfoFallbackRunnable(Audio483684 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void run() {
        // Fallback with only title and description. Every field is set before the text is built
        // and dialog 2 is shown.
        activity.removeDialog(3);
        Audio483684.resetTrackInfo(activity);
        Audio483684.dismissTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio483684.buildTrackInfoText(activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    final Audio483684 activity;
    final AudioItem item;
}
