/*
 * Swaps the track-info progress dialog for the track info dialog, filled only from the item's own
 * title and description.
 */
package com.mivorio.dev805483.app912635;

final class ShowTrackInfoRunnable
	implements
		Runnable
{
	final Audio610132 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio610132 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);	// Progress dialog for getting the track info
		owner.resetTrackInfoFields();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked because this path has only the item's own
		// data.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	// Track info dialog
	}
}
