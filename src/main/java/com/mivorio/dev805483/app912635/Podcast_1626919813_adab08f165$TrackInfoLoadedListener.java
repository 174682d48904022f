/*
 * Copies a TrackInfoListener result for one AudioItem into the outer activity's track-info fields
 * and opens dialog 2. Dialog 3 is removed and dismissProgress is called first.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919813_adab08f165$TrackInfoLoadedListener
	implements TrackInfoListener
{
	
	final Podcast_1626919813_adab08f165 outer;
	
	final AudioItem item;
	
	Podcast_1626919813_adab08f165$TrackInfoLoadedListener(Podcast_1626919813_adab08f165 podcast_1626919813_adab08f165, AudioItem audioitem)
	{
		outer = podcast_1626919813_adab08f165;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.dismissProgress();
		outer.trackInfoTitle = item.title;
		// A null trackinfo blanks artist, album and year so values from an earlier item do not
		// carry over. Title and description always come from the item.
		if(trackinfo != null)
		{
			// A non-null result is copied as is, so null fields in it stay null.
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// clearTrackInfo runs after the fields and the flag are set, just before showDialog(2).
		// The fallback runnable calls it before writing them.
		outer.clearTrackInfo();
		outer.showDialog(2);
	}

}
