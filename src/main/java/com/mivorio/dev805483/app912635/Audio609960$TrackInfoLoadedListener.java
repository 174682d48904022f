/*
 * Runs once track info for an item has loaded: closes dialog 3, fills the owner's fields from the
 * item and any loaded info, then opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio609960$TrackInfoLoadedListener
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Title and description always come from the item. When info is null, artist, album and
		// year are blanked, and the shoutcast field is always cleared.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A non-null info is copied field by field as given, with no null checks on artist, album
		// or year.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed before clearTrackInfoViews runs, and dialog 2 is shown last.
		owner.refreshTrackInfoViews();
		// The flag is set before dialog 2 is requested, in the same order as the fallback path.
		owner.showingTrackInfo = true;
		owner.clearTrackInfoViews();
		owner.showDialog(2);
	}

	final Audio609960 owner;
	final AudioItem item;

	Audio609960$TrackInfoLoadedListener(Audio609960 audio609960, AudioItem audioitem)
	{
		owner = audio609960;
		item = audioitem;
	}
}
