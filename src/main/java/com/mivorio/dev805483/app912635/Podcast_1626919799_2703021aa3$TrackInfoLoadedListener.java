/*
 * Applies a TrackInfoListener result for one AudioItem to the host's track fields and opens dialog
 * 2. The result supplies artist, album and genre, and trackComment is always emptied.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919799_2703021aa3$TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast_1626919799_2703021aa3 host;
	final AudioItem item;

	Podcast_1626919799_2703021aa3$TrackInfoLoadedListener(Podcast_1626919799_2703021aa3 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// A null trackInfo blanks artist, album and genre rather than keeping earlier values.
		// Title and description always come from the item.
		host.removeDialog(3);
		// endTrackInfoLookup runs right after dialog 3 is removed and before any field is written.
		Podcast_1626919799_2703021aa3.endTrackInfoLookup(host);

		host.trackTitle = item.title;
		if (trackInfo != null) {
			// A non-null result is copied without checks, so its null fields stay null on the
			// host.
			host.trackArtist = trackInfo.artist;
			host.trackAlbum = trackInfo.album;
			host.trackGenre = trackInfo.genre;
		} else {
			host.trackArtist = "";
			host.trackAlbum = "";
			host.trackGenre = "";
		}
		host.trackComment = "";
		host.trackDescription = item.description;
		Podcast_1626919799_2703021aa3.applyTrackInfoFields(host);
		// Set after applyTrackInfoFields and before resetTrackInfoScroll and showing dialog 2.
		host.trackInfoChanged = true;
		Podcast_1626919799_2703021aa3.resetTrackInfoScroll(host);
		host.showDialog(2);
	}
}
