/*
 * Takes a local or remote track-info result for one item and copies artist, album and genre into
 * the screen, or empty strings when the result is null. Title and URL always come from the item.
 * It then ends the lookup, drops the old dialog, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio610004$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio610004 outer;
	final AudioItem item;

	Audio610004$TrackInfoLoadedListener(final Audio610004 audio610004, final AudioItem audioitem) {
		outer = audio610004;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo infoToFill) {
		// Removes dialog 3 before anything else, whatever the result.
		outer.removeDialog(3);
		Audio610004.endTrackInfoLookup(outer);
		outer.infoTitle = item.title;
		if (infoToFill != null) {
			outer.infoArtist = infoToFill.artist;
			outer.infoAlbum = infoToFill.album;
			outer.infoGenre = infoToFill.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio610004.dropTrackInfoDialog(outer);
		outer.trackInfoReady = true;
		Audio610004.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
