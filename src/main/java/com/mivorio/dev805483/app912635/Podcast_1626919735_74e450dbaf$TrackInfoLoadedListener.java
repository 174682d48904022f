/*
 * Receives parsed track info for one AudioItem and copies it into the outer activity's trackInfo
 * fields, then swaps dialog 3 for dialog 2. It differs from the fallback runnable in two ways: it
 * takes artist, album and year from the info when the info is present, and it calls
 * resetTrackInfoScroll just before showDialog(2) instead of before filling the fields.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919735_74e450dbaf$TrackInfoLoadedListener
	implements TrackInfoListener
{
	final Podcast_1626919735_74e450dbaf outer;
	final AudioItem item;

	Podcast_1626919735_74e450dbaf$TrackInfoLoadedListener(Podcast_1626919735_74e450dbaf activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Podcast_1626919735_74e450dbaf.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// When info is null, artist, album and year become empty strings. Title and description
		// always come from the item.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Podcast_1626919735_74e450dbaf.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		Podcast_1626919735_74e450dbaf.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
