package com.mivorio.dev805483.app912635;

final class Audio483606$17 implements TrackInfoListener
{
	final Audio483606 this$0;
	final AudioItem val$item;
	
	Audio483606$17(final Audio483606 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$item = audioItem;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio483606.access$5300(this$0);
		this$0.infoUrl = val$item.url;
		// A null trackInfo clears the title, artist and album instead of keeping old values. The
		// comment is always cleared.
		if (trackInfo != null)
		{
			this$0.infoTitle = trackInfo.title;
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
		}
		else
		{
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audio483606.access$5100(this$0);
		// trackInfoReady is set before access$5500 and before dialog 2 is shown.
		this$0.trackInfoReady = true;
		Audio483606.access$5500(this$0);
		this$0.showDialog(2);
	}
}
