/*
 * Fills the owner's track-info fields from the item alone, refreshes the views, marks track info
 * as showing and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio609960$TrackInfoFallbackRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		// Fallback showing only the item's title and description with every other field blank.
		// Views are cleared before the refresh.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.clearTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio609960 owner;
	final AudioItem item;

	Audio609960$TrackInfoFallbackRunnable(Audio609960 audio609960, AudioItem audioitem)
	{
		owner = audio609960;
		item = audioitem;
	}
}
