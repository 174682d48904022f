/*
 * Runnable that shows dialog 2 for an item with only its title and description, leaving artist,
 * album, year and shoutcast blank; here prepareTrackInfoDialog runs before the fields are set.
 */
package com.mivorio.dev805483.app912635;

final class AudioItemSetupRunnable implements Runnable
{
	final Audio610141 owner;
	final AudioItem item;
	
	AudioItemSetupRunnable(Audio610141 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;		
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
