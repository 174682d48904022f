/*
 * Takes the result of a track info lookup for one item and shows it in the track info dialog.
 * Title and description always come from the item. Artist, album and year come from the lookup, or
 * are empty when it returns null.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback
	implements
		TrackInfoListener
{
	final Audio610132 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Audio610132 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);	// Progress dialog for getting the track info
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, which calls this before assigning the fields, this
		// listener calls it only after all fields are set.
		owner.prepareTrackInfoDialog();	
		owner.showDialog(2);	// Track info dialog
	}
}
