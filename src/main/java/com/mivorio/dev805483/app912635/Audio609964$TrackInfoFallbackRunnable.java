/*
 * Runnable for one item that closes dialog 3, calls the owner's lookup-end and scroll-reset
 * helpers, fills the info fields from the item's own title and description with all other fields
 * blank, then shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio609964$TrackInfoFallbackRunnable implements Runnable
{
	final Audio609964 owner;
	final AudioItem item;
	
    Audio609964$TrackInfoFallbackRunnable(final Audio609964 this$, final AudioItem audioitem)
    {
       owner = this$;
       item = audioitem;                      
    }
    
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio609964.endTrackInfoLookup(owner);
		Audio609964.resetTrackInfoScroll(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio609964.dropTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}


}
