/*
 * Runnable that Audio610151.onPrepareDialog posts when opening an asset's file descriptor throws.
 * It shows dialog 2 using only the item's title and url, clearing artist, album, genre and
 * comment. It also sets the saved scroll offset back to 0.
 */
package com.mivorio.dev805483.app912635;

final class Audio610151$TrackInfoFallbackRunnable implements Runnable {
	final Audio610151 activity;
	final AudioItem item;

	Audio610151$TrackInfoFallbackRunnable(Audio610151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as a null result. Here refreshViews runs before the fields and
		// trackInfoRequested are updated.
		activity.removeDialog(3);
		Audio610151.stopTrackInfoRequest(activity);
		Audio610151.refreshViews(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		Audio610151.updateTrackInfo(activity);
		activity.trackInfoRequested = true;
		activity.showDialog(2);
	}
}
