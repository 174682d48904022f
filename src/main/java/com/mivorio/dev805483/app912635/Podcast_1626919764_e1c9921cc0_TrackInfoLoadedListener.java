/*
 * Fills the podcast's track-info fields from a loaded TrackInfo and shows dialog 2. The title and
 * description always come from the item, and the shoutcast field is always empty. Unlike the
 * fallback, the refresh runs after the fields are filled.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919764_e1c9921cc0_TrackInfoLoadedListener implements TrackInfoListener
{
	private final Podcast_1626919764_e1c9921cc0 podcast;
	private final AudioItem item;

	Podcast_1626919764_e1c9921cc0_TrackInfoLoadedListener(Podcast_1626919764_e1c9921cc0 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
        // Dialog 3 is closed before the fields are reset and dialog 2 is shown.
        podcast.removeDialog(3);

        podcast.resetTrackInfoState();

        podcast.trackInfoTitle = item.title;

        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
    	    podcast.trackInfoArtist		= trackInfo.artist;
    	    podcast.trackInfoAlbum		= trackInfo.album;
    	    podcast.trackInfoYear		= trackInfo.year; 
        }
        else
        {
    	    podcast.trackInfoArtist		= "";
    	    podcast.trackInfoAlbum		= "";
    	    podcast.trackInfoYear		= "";
   	    }

	    podcast.trackInfoShoutcast	= ""; 
	    podcast.trackInfoDescription = item.description;

        podcast.prepareTrackInfoDialog();

        podcast.showingTrackInfo = true;
        // The refresh comes after the fields and the flag are set, so it sees the new values.
        podcast.refreshTrackInfoDialog();
        podcast.showDialog (2);
    }
}
