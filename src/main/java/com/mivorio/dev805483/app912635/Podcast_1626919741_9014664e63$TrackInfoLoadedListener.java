/*
 * Completes a lookup in a fixed order. It removes dialog 3 and calls endTrackInfoLookup. It then
 * copies the item's title and description and the lookup's artist, album and year, and clears the
 * shoutcast text. Last, it calls dropTrackInfoDialog before dialog 2 opens.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track-info fields for one item and then opens dialog 2 in place of dialog 3.
 */
final class Podcast_1626919741_9014664e63$TrackInfoLoadedListener implements TrackInfoListener {

	final Podcast_1626919741_9014664e63 outer;
	final AudioItem item;

	Podcast_1626919741_9014664e63$TrackInfoLoadedListener(
			final Podcast_1626919741_9014664e63 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		outer.removeDialog(3);
		Podcast_1626919741_9014664e63.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1626919741_9014664e63.dropTrackInfoDialog(outer);
		// The fields are all set before showDialog(2), so the dialog is built from current values.
		outer.showingTrackInfo = true;
		// resetTrackInfoScroll runs after showingTrackInfo is set and right before showDialog(2).
		Podcast_1626919741_9014664e63.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}

}
