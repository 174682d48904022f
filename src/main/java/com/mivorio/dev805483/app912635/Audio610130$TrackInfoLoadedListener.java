/*
 * Turns the TrackInfo result for one AudioItem into the outer activity's info fields and replaces
 * dialog 3 with dialog 2. The lookup ends right after dialog 3 is removed. dropTrackInfoDialog
 * runs once every field is set, and resetTrackInfoScroll runs just before showDialog(2). The
 * Audio610130 fallback runnable makes the same calls but resets the scroll earlier.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the outer trackInfo fields from the item and the result, removing dialog 3 before dialog 2
 * is shown.
 */
final class Audio610130$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610130 outer;
	Audio610130$TrackInfoLoadedListener(Audio610130 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio610130.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always cleared here. Title and description come from the item, not the
		// track info.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio610130.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		Audio610130.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
}
