/*
 * Callback given to AssetInfoTask or RemoteInfoTask for a non-stream Audio610151 item. When
 * onTrackInfo runs, it fills the info fields from the item and the returned TrackInfo and pushes
 * them into the dialog views through updateTrackInfo. It then resets the saved scroll through
 * refreshViews and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610151$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610151 activity;
	final AudioItem item;

	Audio610151$TrackInfoLoadedListener(Audio610151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 and the request are cleared before the info fields are filled. Null info leaves
		// artist, album and genre empty, and the comment is always cleared.
		activity.removeDialog(3);
		Audio610151.stopTrackInfoRequest(activity);
		activity.infoTitle = item.title;
		if(info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}

		activity.infoComment = "";
		// infoUrl takes the item's url, which dialog 2 shows in the row relabelled as location.
		activity.infoUrl = item.url;
		Audio610151.updateTrackInfo(activity);
		// Set before refreshViews so the refreshed views reflect that info was requested.
		activity.trackInfoRequested = true;
		Audio610151.refreshViews(activity);
		activity.showDialog(2);
	}
}
