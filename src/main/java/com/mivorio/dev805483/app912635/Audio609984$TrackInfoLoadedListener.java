/*
 * Receives the result of an asset or remote info task started in onPrepareDialog and turns it into
 * dialog 2. It replaces the progress dialog and ends the lookup. It copies artist, album and genre
 * from the result, and the title and path from the item, then rebuilds and shows the info dialog.
 */
package com.mivorio.dev805483.app912635;

final class Audio609984$TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio609984 outer;
	final AudioItem item;
	
	Audio609984$TrackInfoLoadedListener(Audio609984 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are filled; trackInfoReady is set before
		// showDialog(2).
		outer.removeDialog(3);
		Audio609984.endTrackInfoLookup(outer);
		outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			// A null trackInfo gives empty strings rather than nulls, so these fields always hold
			// strings.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// The comment is always empty; the title and path always come from the item.
		outer.trackInfoComment = "";
		outer.trackInfoPath = this.item.path;
		// Removing dialog 2 here makes showDialog create it anew, so onCreateDialog inflates a
		// fresh view and onPrepareDialog fills it from the fields above.
		Audio609984.dropTrackInfoDialog(outer);
		outer.trackInfoReady = true;
		Audio609984.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
