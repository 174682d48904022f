/*
 * Opens the track-info dialog (id 2) for one AudioItem without fetched details. After removing
 * dialog 3 it resets and hides the views, fills only the item's title and description, blanks the
 * other fields, and refreshes the views before showing the dialog.
 */
package com.mivorio.dev805483.app912635;

final class ItemTrackInfoRunnable implements Runnable {
    final Audio483597 activity;
    final AudioItem item;

    ItemTrackInfoRunnable(Audio483597 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.hideTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
