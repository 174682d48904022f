/*
 * Shows track info for one item the way ShowAudioItemRunnable does, but takes artist, album and
 * year from the received info when it is non-null and leaves them blank otherwise.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio483715 owner;
	final AudioItem item;
	TrackInfoCallback(Audio483715 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.cancelPendingLoad();
		owner.trackInfoTitle = item.title;
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// Unlike ShowAudioItemRunnable, resetTrackInfoFields runs here after the fields are set
		// and the views refreshed, just before dialog 2 appears.
		owner.resetTrackInfoFields();
		owner.showDialog(2);
	}
}
