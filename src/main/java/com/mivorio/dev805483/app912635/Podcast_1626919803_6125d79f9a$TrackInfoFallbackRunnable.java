/*
 * A Runnable that opens dialog 2 for one AudioItem when no track info is available.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919803_6125d79f9a$TrackInfoFallbackRunnable implements Runnable
{
	final Podcast_1626919803_6125d79f9a outer;
	final AudioItem trackToPlay;

	Podcast_1626919803_6125d79f9a$TrackInfoFallbackRunnable(Podcast_1626919803_6125d79f9a activity,AudioItem audioitem)
	{
		outer = activity;
		trackToPlay = audioitem;
	}

	/**
	 * Same result as a null track info: info fields empty except item title and URL, then dialog 2
	 * is shown.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Podcast_1626919803_6125d79f9a.endTrackInfoLookup(outer);
		// resetTrackInfoScroll runs here before the fields are written. The loaded listener calls
		// it after applyTrackInfoFields.
		Podcast_1626919803_6125d79f9a.resetTrackInfoScroll(outer);
		outer.infoItemTitle = trackToPlay.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoUrl = trackToPlay.url;
		Podcast_1626919803_6125d79f9a.applyTrackInfoFields(outer);
		// Set after applyTrackInfoFields and before showDialog(2), the same order the loaded
		// listener uses.
		outer.infoDialogChanged = true;
		outer.showDialog(2);
	}
}
