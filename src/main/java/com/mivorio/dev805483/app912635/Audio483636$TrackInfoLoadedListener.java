/*
 * Callback for a finished lookup on one item. It copies the result and the item's title and
 * description into the activity's shared fields. It then calls the activity's static
 * dropTrackInfoDialog and resetTrackInfoScroll before showing dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483636$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483636 outer;
	final AudioItem item;

	Audio483636$TrackInfoLoadedListener(Audio483636 audio483636, AudioItem audioitem) {
		outer = audio483636;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio483636.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are blanked so values from
		// an earlier track are not shown.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, since this path never has shoutcast data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// dropTrackInfoDialog runs only after every field is set, and resetTrackInfoScroll only
		// after showingTrackInfo is true.
		Audio483636.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		Audio483636.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
