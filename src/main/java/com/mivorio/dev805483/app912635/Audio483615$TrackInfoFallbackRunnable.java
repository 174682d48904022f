/*
 * Shows Audio483615's info dialog 2 for one AudioItem without any looked-up data. It closes dialog
 * 3, hides the refresh progress and clears the info views. It then fills the track-info fields
 * from the item alone, applies them, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483615$TrackInfoFallbackRunnable implements Runnable
{

	final AudioItem item;

	final Audio483615 audio;

	Audio483615$TrackInfoFallbackRunnable(Audio483615 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This fallback shows only the item's title and description, with every other field
		// blanked.
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		// Here the views are cleared before applyTrackInfo, not after as with a lookup result.
		audio.clearTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.applyTrackInfo();

		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
