/*
 * Callback for the asset and remote track-info tasks in Audio483617. It closes the progress dialog
 * and ends the pending lookup. The title and file come from the item, and album, artist and year
 * come from the result. prepareTrackInfo then drops the old info dialog, so showDialog(2) builds
 * one from the new fields, opened at its top.
 */
package com.mivorio.dev805483.app912635;

final class Audio483617$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483617 outer;
	final AudioItem item;
	
	Audio483617$TrackInfoLoadedListener(final Audio483617 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves album, artist and year blank rather than null.
		if (trackInfo != null) {
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
			outer.trackInfoYear = "";
		}
		// Local lookups carry no stream status, so the comment stays blank and
		// Audio483617.onPrepareDialog hides that section.
		outer.trackInfoComment = "";
		outer.trackInfoFile = item.fileName;
		outer.prepareTrackInfo();
		// All fields are filled and trackInfoShowing is set before dialog 2 is shown.
		outer.trackInfoShowing = true;
		outer.finishTrackInfoLookup();
		outer.showDialog(2);
	}
}
