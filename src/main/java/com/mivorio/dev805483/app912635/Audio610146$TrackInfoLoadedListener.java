/*
 * Takes the result of a TrackInfo lookup for one item and turns it into the activity's track info
 * fields. Title and description always come from the item given at construction, artist, album and
 * year come from the result, and the shoutcast text is always blanked on this path. The dialog
 * calls run in a fixed order: dialog 3 is removed and the lookup ended first, the fields and ready
 * flag are set next, and dialog 2 is shown last.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields from the loaded info and shows dialog 2 in place of the progress
 * dialog 3.
 */
final class Audio610146$TrackInfoLoadedListener implements TrackInfoListener
{
	Audio610146$TrackInfoLoadedListener(Audio610146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;	
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo songTrackInfo)
	{
		// removeDialog discards dialog 3 rather than hiding it, so it is rebuilt the next time it
		// is shown.
		activity.removeDialog(3);
		Audio610146.endTrackInfoLookup(activity);

		activity.trackInfoTitle = item.title;
		// Null info becomes empty strings, so the dialog never keeps values from an earlier track.
		if (songTrackInfo != null)
		{
			activity.trackInfoArtist = songTrackInfo.artist;
			activity.trackInfoAlbum = songTrackInfo.album;
			activity.trackInfoYear = songTrackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio610146.dropTrackInfoDialog(activity);
		// The ready flag is set only after every field has been filled.
		activity.trackInfoReady = true;

		Audio610146.resetTrackInfoScroll(activity);

		// Show the trackInfo dialog.
		activity.showDialog(2);
	}

	final Audio610146 activity;
	final AudioItem item;
}
