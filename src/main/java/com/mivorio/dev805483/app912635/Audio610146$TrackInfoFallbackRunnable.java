/*
 * The steps in run keep a fixed order: dialog 3 is removed and the lookup ended before any field
 * changes, the fields are then written from the item alone with artist, album, year and shoutcast
 * blanked, and only after that is the ready flag set and dialog 2 shown. Blank strings rather than
 * nulls are written, so nothing from an earlier track remains in those fields.
 */
package com.mivorio.dev805483.app912635;

/**
 * Fallback path that shows dialog 2 with only the item's title and description, as in the
 * null-info case.
 */
final class Audio610146$TrackInfoFallbackRunnable implements Runnable
{
	Audio610146$TrackInfoFallbackRunnable(Audio610146 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;	
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio610146.endTrackInfoLookup(activity);
		// The scroll reset comes before the fields are filled here, while the loaded-info listener
		// resets it only after the ready flag is set.
		Audio610146.resetTrackInfoScroll(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio610146.dropTrackInfoDialog(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}

	final Audio610146 activity;
	final AudioItem item;
}
