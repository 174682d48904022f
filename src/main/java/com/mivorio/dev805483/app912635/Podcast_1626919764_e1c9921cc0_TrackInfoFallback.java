/*
 * Shows track-info dialog 2 using only the item's own title and description. Artist, album, year
 * and shoutcast are set empty, then the dialog is prepared and shown with showingTrackInfo set.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919764_e1c9921cc0_TrackInfoFallback implements Runnable
{
	private final Podcast_1626919764_e1c9921cc0 podcast;
	private final AudioItem item;

	Podcast_1626919764_e1c9921cc0_TrackInfoFallback(Podcast_1626919764_e1c9921cc0 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run()
	{
		/* Fall-back to standard dialog */
        podcast.removeDialog(3);
	
	    // State is reset and refreshed first, so values from a previous track cannot leak into the
	    // fields set below.
	    podcast.resetTrackInfoState();
        podcast.refreshTrackInfoDialog();
	
	    podcast.trackInfoTitle = item.title;
	    podcast.trackInfoArtist	= "";
	    podcast.trackInfoAlbum	= "";
	    podcast.trackInfoYear	= ""; 
	    podcast.trackInfoShoutcast	= ""; 
	    podcast.trackInfoDescription = item.description;
	          
	    // Called only after every field is assigned, so the dialog is prepared from the new
	    // values.
	    podcast.prepareTrackInfoDialog();
    
        podcast.showingTrackInfo = true;
	    podcast.showDialog (2);
	}
}
