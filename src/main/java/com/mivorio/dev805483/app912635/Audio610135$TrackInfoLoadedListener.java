/*
 * Handles a finished track info load for one item on an Audio610135: it removes dialog 3, ends the
 * lookup, writes the info fields and shows dialog 2. dropTrackInfoDialog runs after every field is
 * written and before showingTrackInfo is set. The scroll reset is the last step before showDialog.
 */
package com.mivorio.dev805483.app912635;

final class Audio610135$TrackInfoLoadedListener implements TrackInfoListener {
	
	final /*synthetic*/ Audio610135 outer;
	final /*synthetic*/ AudioItem item;

	Audio610135$TrackInfoLoadedListener(Audio610135 outer1, AudioItem item1) {
		outer = outer1;
	    item = item1;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio610135.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// A null result still shows dialog 2 with empty artist, album and year. Title and
		// description always come from the item.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio610135.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		Audio610135.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
