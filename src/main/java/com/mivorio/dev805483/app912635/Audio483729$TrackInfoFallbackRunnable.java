/*
 * Posted by Audio483729 when an asset cannot be opened. It ends the lookup and opens dialog 2 with
 * only the item's title and description, the other fields blank and the scroll reset to the top.
 */
package com.mivorio.dev805483.app912635;

final class Audio483729$TrackInfoFallbackRunnable
implements Runnable
{
	
	Audio483729$TrackInfoFallbackRunnable(Audio483729 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same field updates as the null-track-info case, but here clearPendingTrackInfoItem runs before
		// trackInfoLoaded is set.
		outer.removeDialog(3);
		Audio483729.endTrackInfoLookup(outer);
		Audio483729.clearPendingTrackInfoItem(outer);
		outer.trackTitle = item.title;
		outer.trackAlbum = "";
		outer.trackArtist = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audio483729.resetTrackInfoScroll(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}

	final Audio483729 outer;
	final AudioItem item;
}
