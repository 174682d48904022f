/*
 * Fills the activity's track info fields from the audio item and an optional track info result,
 * then shows the track info dialog, as it does when that result arrives.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio609977 outer;
    final AudioItem item;
    
    TrackInfoLoadedListener(final Audio609977 activity, final AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
    
    // Called with the retrieved track info, or null if there is none
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Close the track info wait dialog
        outer.removeDialog(3);
        
        outer.removeTrackInfoDownloadListener();
        // Title and description always come from the audio item, while only artist, album and year
        // depend on the result.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            // With no result, these are blanked so that values left from an earlier track don't
            // carry over.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.startTrackInfoDownload();
        // Display track info dialog
        outer.showDialog(2);
    }
}
