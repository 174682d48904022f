/*
 * Receives a lookup result for one item and copies it into the outer activity's track-info fields
 * before dialog 2 opens. Dialog 3 is closed and progress hidden first. A null result blanks
 * artist, album and year, and shoutcast is blanked in every case, because TrackInfo supplies only
 * artist, album and year here.
 */
package com.mivorio.dev805483.app912635;

/**
 * Shows track info for an item. The title and description always come from the item, and the
 * remaining fields come from the lookup.
 */
final class Audio610142$TrackInfoLoadedListener implements TrackInfoListener {

	final Audio610142 outer;
	final AudioItem item;

	Audio610142$TrackInfoLoadedListener(Audio610142 audio610142, AudioItem audioitem) {
		outer = audio610142;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.hideProgress();
		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoViews();
		outer.showDialog(2);
	}
}
