/*
 * Callback given to AssetInfoTask and RemoteInfoTask by Audio483668.onPrepareDialog. It turns the
 * loaded TrackInfo for one item into the activity's track info fields and shows dialog 2. The
 * progress dialog is removed and the lookup ended before the fields are written. Dialog 2 is
 * dropped afterwards, so showDialog recreates it with these values.
 */
package com.mivorio.dev805483.app912635;

final class Audio483668$TrackInfoLoadedListener
	implements TrackInfoListener
{
	Audio483668$TrackInfoLoadedListener(Audio483668 outer, AudioItem item)
	{
		this.outer	= outer;
		this.item	= item;
	}

	final Audio483668		outer;
	final AudioItem			item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audio483668.endTrackInfoLookup(this.outer);
		this.outer.trackInfoTitle	= this.item.title;
		
		// A null trackInfo still shows the dialog, with an empty artist, album and year.
		if (trackInfo!=null)
		{
			this.outer.trackInfoArtist	= trackInfo.artist;
			this.outer.trackInfoAlbum	= trackInfo.album;
			this.outer.trackInfoYear	= trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist	= "";
			this.outer.trackInfoAlbum	= "";
			this.outer.trackInfoYear	= "";
		}
		// The Shoutcast field is always cleared here. Title and description always come from the
		// item.
		this.outer.trackInfoShoutcast	= "";
		this.outer.trackInfoDescription	= this.item.description;
		Audio483668.dropTrackInfoDialog(this.outer);
		
		this.outer.showingTrackInfo	= true;
		Audio483668.resetTrackInfoScroll(this.outer);
		this.outer.showDialog(2);
	}
}
