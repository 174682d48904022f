/*
 * Callback for the asset and remote track info tasks started in Audio483729.onPrepareDialog. It
 * removes the progress dialog, ends the lookup, fills the track fields from the item and the
 * result, resets the scroll and opens dialog 2 for that item.
 */
package com.mivorio.dev805483.app912635;

final class Audio483729$TrackInfoLoadedListener
implements TrackInfoListener
{
	
	Audio483729$TrackInfoLoadedListener(Audio483729 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio483729.endTrackInfoLookup(outer);
		outer.trackTitle = item.title;
		// Without track info, album, artist and genre become empty strings, never null. Title and
		// description always come from the item.
		if (trackInfo != null)
		{
			outer.trackAlbum = trackInfo.album;
			outer.trackArtist = trackInfo.artist;
			outer.trackGenre = trackInfo.genre;
		} else
		{
			outer.trackAlbum = "";
			outer.trackArtist = "";
			outer.trackGenre = "";
		}
		// trackComment carries stream statistics in showTrackInfo; file lookups always leave it
		// empty.
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audio483729.resetTrackInfoScroll(outer);
		// Set before clearPendingTrackInfoItem and showDialog(2) run.
		outer.trackInfoLoaded = true;
		Audio483729.clearPendingTrackInfoItem(outer);
		outer.showDialog(2);
	}

	final Audio483729 outer;
	final AudioItem item;
}
