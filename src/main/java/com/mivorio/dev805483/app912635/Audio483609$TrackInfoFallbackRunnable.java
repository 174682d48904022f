/*
 * Shows track info built only from the AudioItem's title and description, blanking the artist,
 * album, year and shoutcast fields, then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483609$TrackInfoFallbackRunnable implements Runnable {
	final Audio483609 outer;
	final AudioItem        item;
	
	Audio483609$TrackInfoFallbackRunnable(final Audio483609 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.showTrackInfoDialog();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description; 	
		outer.hideTrackInfoDialog();
		// The flag is set before showDialog(2), so it is already true when dialog 2 is created.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
