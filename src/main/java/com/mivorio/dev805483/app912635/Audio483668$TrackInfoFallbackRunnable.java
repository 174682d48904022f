/*
 * Runnable posted when an asset's file descriptor cannot be opened, so the track info dialog still
 * opens with the item's title and description. It ends the lookup and resets the scroll first. It
 * then drops any cached dialog 2 so that showDialog rebuilds it from these fields.
 */
package com.mivorio.dev805483.app912635;

final class Audio483668$TrackInfoFallbackRunnable
	implements Runnable
{
	Audio483668$TrackInfoFallbackRunnable(Audio483668 outer, AudioItem item)
	{
		this.outer	= outer;
		this.item	= item;
	}
	
	final Audio483668		outer;
	final AudioItem			item;
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio483668.endTrackInfoLookup(this.outer);
		Audio483668.resetTrackInfoScroll(this.outer);
		// Shows the same dialog as the track info listener, but only the item's title and
		// description are filled in.
		this.outer.trackInfoTitle	= this.item.title;
		this.outer.trackInfoArtist	= "";
		this.outer.trackInfoAlbum	= "";
		this.outer.trackInfoYear	= "";
		this.outer.trackInfoShoutcast	= "";
		this.outer.trackInfoDescription	= this.item.description;
		Audio483668.dropTrackInfoDialog(this.outer);
		
		// Set just before showDialog(2), so a save during the dialog records it as open.
		this.outer.showingTrackInfo	= true;
		this.outer.showDialog(2);
	}
}
