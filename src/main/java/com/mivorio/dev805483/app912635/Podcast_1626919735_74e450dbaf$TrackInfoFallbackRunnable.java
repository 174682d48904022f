/*
 * Runnable bound to one activity and one AudioItem that opens dialog 2 with no looked-up data. It
 * calls the activity helpers in the same order as the loaded listener: endTrackInfoLookup, then
 * the field assignments, then dropTrackInfoDialog. The one difference is that resetTrackInfoScroll
 * runs before the fields are set rather than after showingTrackInfo.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919735_74e450dbaf$TrackInfoFallbackRunnable
	implements Runnable
{
	final Podcast_1626919735_74e450dbaf outer;
	final AudioItem item;

	Podcast_1626919735_74e450dbaf$TrackInfoFallbackRunnable(Podcast_1626919735_74e450dbaf activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Runs when no track info is available: only title and description are filled from the
		// item, the other fields are blanked, and dialog 2 is shown.
		outer.removeDialog(3);
		Podcast_1626919735_74e450dbaf.endTrackInfoLookup(outer);
		Podcast_1626919735_74e450dbaf.resetTrackInfoScroll(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1626919735_74e450dbaf.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
