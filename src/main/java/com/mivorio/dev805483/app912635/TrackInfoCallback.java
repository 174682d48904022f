/*
 * Fills the activity's track-info fields from a finished lookup and shows the info dialog; title
 * and description always come from the item, and the other fields come from the result.
 */
package com.mivorio.dev805483.app912635;

/**
 * Callback for reporting the result of loading of track info.
 *
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio483594 activity;
	final AudioItem item;
	
	
	TrackInfoCallback(final Audio483594 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfoFields();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
