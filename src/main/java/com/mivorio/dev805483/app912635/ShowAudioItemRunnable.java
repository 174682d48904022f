/*
 * Closes dialog 3 and cancels any pending load. It then fills the owner's track-info fields from
 * the item alone, leaving artist, album, year and shoutcast blank, refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class ShowAudioItemRunnable implements Runnable
{
	final Audio483715 owner;
	final AudioItem item;
	ShowAudioItemRunnable(Audio483715 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelPendingLoad();
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
