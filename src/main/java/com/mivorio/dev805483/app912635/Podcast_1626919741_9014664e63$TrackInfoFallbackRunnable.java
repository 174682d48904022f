/*
 * Runnable tied to one activity and one AudioItem, run in place of the loaded listener when no
 * lookup result exists. Its helper calls match that listener's, except that resetTrackInfoScroll
 * runs before the fields are set instead of just before showDialog(2).
 */
package com.mivorio.dev805483.app912635;

/**
 * Fallback when no track info is available: only the item's title and description are shown, and
 * the other fields are blank.
 */
final class Podcast_1626919741_9014664e63$TrackInfoFallbackRunnable implements Runnable {

	final Podcast_1626919741_9014664e63 outer;
	final AudioItem item;

	Podcast_1626919741_9014664e63$TrackInfoFallbackRunnable(
			final Podcast_1626919741_9014664e63 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast_1626919741_9014664e63.endTrackInfoLookup(outer);
		Podcast_1626919741_9014664e63.resetTrackInfoScroll(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1626919741_9014664e63.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
