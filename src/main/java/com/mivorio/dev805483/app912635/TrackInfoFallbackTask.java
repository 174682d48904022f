/*
 * Runnable that fills the activity's track-info fields from the item alone and shows the dialog.
 * It follows the same steps as TrackInfoCallback with a null result, except that
 * prepareTrackInfoDialog runs before the fields are set instead of after.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows the track info dialog with only the item's own title
 * and description.
 *
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio483594 activity;
	final AudioItem item;
	
	
	TrackInfoFallbackTask(final Audio483594 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoFields();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);		
	}
}
