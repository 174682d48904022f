/*
 * Shows the track-info dialog from the AudioItem alone: its title and description, with artist,
 * album, year and the remaining field blank. It removes dialog 3, resets and prepares the
 * activity's track-info state, then refreshes the views before showing dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio610124 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio610124 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio610124.resetTrackInfo(activity);
        Audio610124.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio610124.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
