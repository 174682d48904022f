/*
 * Copies a TrackInfoListener result for one AudioItem into the outer activity's info fields, then
 * opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919803_6125d79f9a$TrackInfoLoadedListener implements TrackInfoListener
{
	final Podcast_1626919803_6125d79f9a outer;
	final AudioItem trackToPlay;

	Podcast_1626919803_6125d79f9a$TrackInfoLoadedListener(Podcast_1626919803_6125d79f9a activity,AudioItem audioitem)
	{
		outer = activity;
		trackToPlay = audioitem;
	}

	/**
	 * Fills the info dialog fields, falling back to empty strings when no track info came back.
	 * Item title and URL always come from the track to play.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		// endTrackInfoLookup is called right after dialog 3 is removed, before any field changes.
		Podcast_1626919803_6125d79f9a.endTrackInfoLookup(outer);
		outer.infoItemTitle = trackToPlay.title;

		if (trackinfo != null)
		{
			// infoTitle holds the title from the result, while infoItemTitle above is the item's
			// own title.
			outer.infoTitle = trackinfo.title;
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
		}
		else
		{
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}

		// Comment is cleared in both cases.
		outer.infoComment = "";
		outer.infoUrl = trackToPlay.url;
		Podcast_1626919803_6125d79f9a.applyTrackInfoFields(outer);
		outer.infoDialogChanged = true;
		// resetTrackInfoScroll comes after infoDialogChanged is set, just before showDialog(2).
		Podcast_1626919803_6125d79f9a.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
