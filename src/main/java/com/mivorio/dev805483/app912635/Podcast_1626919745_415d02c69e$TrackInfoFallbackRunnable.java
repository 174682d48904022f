/*
 * Posted by onPrepareDialog(3) when an asset item's file cannot be opened. It fills the track
 * fields from the item's name and url alone and opens dialog 2. It uses the same activity helpers
 * as the loaded listener, but createMyCustomView finds no title to append here.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919745_415d02c69e$TrackInfoFallbackRunnable implements Runnable {
	final Podcast_1626919745_415d02c69e activity;
	final AudioItem item;

	Podcast_1626919745_415d02c69e$TrackInfoFallbackRunnable(Podcast_1626919745_415d02c69e podcast_1626919745_415d02c69e, AudioItem audioItem) {
		activity = podcast_1626919745_415d02c69e;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeOtherDialogs();
		// Same flow as the TrackInfoListener, but with no track info: every field except name and
		// url is left empty.
		activity.blocker();
		activity.trackItemName = item.name;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackItemUrl = item.url;
		activity.createMyCustomView();
		activity.trackInfoRequested = true;
		activity.showDialog(2);
	}
}
