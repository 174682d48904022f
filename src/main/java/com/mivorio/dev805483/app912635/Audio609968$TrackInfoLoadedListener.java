/*
 * Fills the activity's track-info fields from a lookup result and the item, then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio609968 activity;
	final AudioItem item;

	TrackInfoCallback(Audio609968 activity_, AudioItem item_) {
		activity = activity_;
		item = item_;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	    activity.removeDialog(3);

	    activity.clearTrackInfo();

	    activity.trackInfoTitle = item.title;
		// A null result gives empty strings for artist, album and year, so a failed lookup still
		// shows the title and description.
		if (info != null) {
	    	activity.trackInfoArtist = info.artist;
	    	activity.trackInfoAlbum = info.album;
	    	activity.trackInfoYear = info.year;
	    }
		else {
	    	activity.trackInfoArtist = "";
	    	activity.trackInfoAlbum = "";
	    	activity.trackInfoYear = "";	    		
		}
    	activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
	    // Saved after the fields are filled, so the saved state holds this track's info.
	    activity.saveTrackInfoState();

	    activity.showDialog(2);
	}

}
