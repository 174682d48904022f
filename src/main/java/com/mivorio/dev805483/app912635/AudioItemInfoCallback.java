/*
 * Listener that closes dialog 3 and fills the owner's track-info fields: title and description
 * come from the item, and artist, album and year come from the received TrackInfo, or are blank
 * when it is null. It then prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class AudioItemInfoCallback implements TrackInfoListener
{
	final Audio610141 owner;
	final AudioItem item;
	
	AudioItemInfoCallback(Audio610141 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;		
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		owner.resetTrackInfoFields();
		
		owner.trackInfoTitle = item.title;
		
		if ( trackInfo != null )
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
		// The shoutcast field is always blank for an item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
