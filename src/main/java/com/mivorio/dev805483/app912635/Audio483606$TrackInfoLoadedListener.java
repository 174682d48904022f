/*
 * Callback used by both the asset and the remote lookup in Audio483606. It ends the lookup and
 * copies title, artist and album from the TrackInfo into the activity's info fields, taking URL
 * and description from the item. applyTrackInfoFields then puts the URL above a non-empty title
 * and drops the old dialog 2 before it is shown again.
 */
package com.mivorio.dev805483.app912635;

final class Audio483606$TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio483606 outer;
	final AudioItem item;
	
	Audio483606$TrackInfoLoadedListener(final Audio483606 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio483606.endTrackInfoLookup(outer);
		outer.infoUrl = item.url;
		// A null trackInfo clears the title, artist and album instead of keeping old values. The
		// comment is always cleared.
		if (trackInfo != null)
		{
			outer.infoTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		}
		else
		{
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio483606.applyTrackInfoFields(outer);
		// trackInfoReady is set before resetTrackInfoScroll and before dialog 2 is shown.
		outer.trackInfoReady = true;
		Audio483606.resetTrackInfoScroll(outer);
		outer.showDialog(2);
	}
}
