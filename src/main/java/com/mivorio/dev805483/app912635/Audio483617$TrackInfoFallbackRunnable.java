/*
 * Posted when an asset cannot be opened for a track-info lookup. It ends the lookup and resets the
 * scroll, fills the fields from the item's title and file name with the rest blank, then rebuilds
 * info dialog 2 and shows it.
 */
package com.mivorio.dev805483.app912635;

final class Audio483617$TrackInfoFallbackRunnable implements Runnable {
	final Audio483617 outer;
	final AudioItem item;
	
	Audio483617$TrackInfoFallbackRunnable(final Audio483617 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		outer.finishTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		outer.trackInfoAlbum = "";
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoFile = item.fileName;
		outer.prepareTrackInfo();
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
