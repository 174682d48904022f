/*
 * A Runnable that opens dialog 2 for one AudioItem when no track info is available, taking only
 * the item's title and description.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919799_2703021aa3$TrackInfoFallbackRunnable implements Runnable {
	final Podcast_1626919799_2703021aa3 host;
	final AudioItem item;

	Podcast_1626919799_2703021aa3$TrackInfoFallbackRunnable(Podcast_1626919799_2703021aa3 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}

	@Override
	public final void run()
	{

		// Fills the fields as if no track info came back, but here resetTrackInfoScroll runs before they
		// are set.
		host.removeDialog(3);
		Podcast_1626919799_2703021aa3.endTrackInfoLookup(host);
		Podcast_1626919799_2703021aa3.resetTrackInfoScroll(host);

		host.trackTitle = item.title;
		// Artist, album, genre and comment are set to empty strings, not null.
		host.trackArtist = "";
		host.trackAlbum = "";
		host.trackGenre = "";
		host.trackComment = "";
		host.trackDescription = item.description;
		// applyTrackInfoFields runs after every field is written and before trackInfoChanged is
		// set.
		Podcast_1626919799_2703021aa3.applyTrackInfoFields(host);

		host.trackInfoChanged = true;
		host.showDialog(2);

	}

}
