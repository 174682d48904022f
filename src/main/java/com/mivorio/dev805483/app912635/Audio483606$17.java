package com.mivorio.dev805483.app912635;

final class Audio483606$17 implements TrackInfoListener
{
	final Audio483606 outer;
	final AudioItem item;
	
	Audio483606$17(final Audio483606 outer, final AudioItem audioItem)
	{
		this.outer = outer;
		item = audioItem;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio483606.access$5300(outer);
		outer.infoUrl = item.url;
		// A null trackInfo clears the title, artist and album instead of keeping old values. The
		// comment is always cleared.
		if (trackInfo != null)
		{
			outer.infoTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		}
		else
		{
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio483606.access$5100(outer);
		// trackInfoReady is set before access$5500 and before dialog 2 is shown.
		outer.trackInfoReady = true;
		Audio483606.access$5500(outer);
		outer.showDialog(2);
	}
}
