package com.mivorio.dev805483.app912635;

/**
 * Track-info callback that closes the progress dialogs and fills the activity's fields from the
 * item and the fetched info. It then refreshes the views, marks the info as showing, calls
 * clearTrackInfo and shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610136 activity;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio610136 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.dismissTrackInfoProgress();
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if ( info != null ) { 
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
		
		activity.clearTrackInfo();
		activity.showDialog(2);
	}
}
