/*
 * Shows dialog 2 with track info built only from the item's title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio609968 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio609968 activity_, AudioItem item_) {
		activity = activity_;
		item = item_;
	}

	@Override
	public final void run() {
	    activity.removeDialog(3);
	    activity.clearTrackInfo();
	    // State is saved right after clearing and before the fields are filled, the reverse of the
	    // order in TrackInfoCallback.
	    activity.saveTrackInfoState();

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
