/*
 * Receives tag info for one item and fills the owner's track info fields. Title and description
 * always come from the item; artist, album and year come from the info, or are blank when it is
 * null; Shoutcast is always blank. Dialog 3 is removed first and dialog 2 shown last.
 */
package com.mivorio.dev805483.app912635;

final class Audio609964$TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio609964 owner;
	final AudioItem item;

    Audio609964$TrackInfoLoadedListener(final Audio609964 this$, final AudioItem audioitem)
    {
       owner = this$;
       item = audioitem;    	
    }
    
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		Audio609964.endTrackInfoLookup(owner);
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio609964.dropTrackInfoDialog(owner);
		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		Audio609964.resetTrackInfoScroll(owner);
		owner.showDialog(2);
	}
	
}
