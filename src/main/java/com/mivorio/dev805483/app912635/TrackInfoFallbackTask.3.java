/*
 * Fills the activity's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast left blank, then refreshes the views and shows dialog 2. clearTrackInfo runs before
 * the fields are set, so it cannot wipe the values written here.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoFallbackTask implements Runnable {
	final Audio610136 activity;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio610136 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.clearTrackInfo();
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
