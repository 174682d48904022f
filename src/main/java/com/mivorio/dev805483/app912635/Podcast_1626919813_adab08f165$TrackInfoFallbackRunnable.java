/*
 * A Runnable that opens dialog 2 for one AudioItem without downloaded track info.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919813_adab08f165$TrackInfoFallbackRunnable
	implements Runnable
{
	final Podcast_1626919813_adab08f165 outer;
	
	final AudioItem item;
	
	Podcast_1626919813_adab08f165$TrackInfoFallbackRunnable(Podcast_1626919813_adab08f165 podcast_1626919813_adab08f165, AudioItem audioitem)
	{
		outer = podcast_1626919813_adab08f165;
		item = audioitem;
	}
	
	/**
	 * Fallback display: every track field is blanked and only the item's own title and description
	 * are shown before showDialog(2).
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.dismissProgress();
		// clearTrackInfo runs here before the fields are written. The loaded listener calls it
		// after showingTrackInfo is set.
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// refreshTrackInfoViews runs only after every field has its new value.
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
