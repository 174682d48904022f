/*
 * Posted by Audio483606 when an asset's file cannot be opened for a lookup. Info fields are filled
 * from the item alone: URL and description, everything else empty. Because the title is empty,
 * applyTrackInfoFields only removes dialog 2, which is then rebuilt and shown.
 */
package com.mivorio.dev805483.app912635;

final class Audio483606$TrackInfoFallbackRunnable
  implements Runnable
{
	final Audio483606 outer;
	final AudioItem item;
	
	Audio483606$TrackInfoFallbackRunnable(final Audio483606 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// This is the no-info path: dialog 3 is removed and the info fields are cleared. Unlike
		// $TrackInfoLoadedListener, resetTrackInfoScroll runs before the fields are set and before trackInfoReady becomes true.
		outer.removeDialog(3);
		Audio483606.endTrackInfoLookup(outer);
		Audio483606.resetTrackInfoScroll(outer);
		outer.infoUrl = item.url;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio483606.applyTrackInfoFields(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
