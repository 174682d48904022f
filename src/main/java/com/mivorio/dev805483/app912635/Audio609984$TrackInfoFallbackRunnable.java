/*
 * Posted when an asset cannot be opened for an info lookup, so the user still gets dialog 2,
 * filled only with the item's title and path. It clears dialog 3 and the lookup state and writes
 * every info field. It then removes any earlier dialog 2, so a fresh one is built, and only then
 * shows it.
 */
package com.mivorio.dev805483.app912635;

final class Audio609984$TrackInfoFallbackRunnable implements Runnable
{
	final Audio609984 outer;
	final AudioItem item;
	
	Audio609984$TrackInfoFallbackRunnable(Audio609984 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio609984.endTrackInfoLookup(outer);
		Audio609984.resetTrackInfoScroll(outer);
		// Fills the same fields as the TrackInfoListener with no metadata: only the title and path
		// come from the item.
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoComment = "";
		outer.trackInfoPath = this.item.path;
		Audio609984.dropTrackInfoDialog(outer);
		// Set before showDialog(2), as in the listener path.
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
