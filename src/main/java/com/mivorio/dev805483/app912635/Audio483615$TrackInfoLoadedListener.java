/*
 * Handles a finished metadata lookup for one AudioItem in Audio483615. It closes dialog 3 and
 * hides the progress, then fills the info fields: the title and description come from the item,
 * and artist, album and year come from the result, or are blank when the result is null. The
 * shoutcast field is always blank here. After applyTrackInfo it marks the info as showing, clears
 * the views and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483615$TrackInfoLoadedListener implements TrackInfoListener
{

	final AudioItem item;

	final Audio483615 audio;
	Audio483615$TrackInfoLoadedListener(Audio483615 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else
		{
			// A null result blanks these fields so values from a previously shown track don't
			// carry over.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.applyTrackInfo();

		audio.showingTrackInfo = true;
		audio.clearTrackInfoViews();

		// Apply track info to screen
		audio.showDialog(2);
	}
}
