package com.mivorio.dev805483.app912635;

final class Audio483668$17
	implements TrackInfoListener
{
	Audio483668$17(Audio483668 paramAudio483668, AudioItem paramAudioItem)
	{
		this.this$0	= paramAudio483668;
		this.val$item	= paramAudioItem;
	}

	final Audio483668		this$0;
	final AudioItem			val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audio483668.access$5300(this.this$0);
		this.this$0.trackInfoTitle	= this.val$item.title;
		
		// A null trackInfo still shows the dialog, with an empty artist, album and year.
		if (trackInfo!=null)
		{
			this.this$0.trackInfoArtist	= trackInfo.artist;
			this.this$0.trackInfoAlbum	= trackInfo.album;
			this.this$0.trackInfoYear	= trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist	= "";
			this.this$0.trackInfoAlbum	= "";
			this.this$0.trackInfoYear	= "";
		}
		// The Shoutcast field is always cleared here. Title and description always come from the
		// item.
		this.this$0.trackInfoShoutcast	= "";
		this.this$0.trackInfoDescription	= this.val$item.description;
		Audio483668.access$5100(this.this$0);
		
		this.this$0.showingTrackInfo	= true;
		Audio483668.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
