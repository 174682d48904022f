package com.mivorio.dev805483.app912635;

final class Audio483668$18
	implements Runnable
{
	Audio483668$18(Audio483668 paramAudio483668, AudioItem paramAudioItem)
	{
		this.this$0	= paramAudio483668;
		this.val$item	= paramAudioItem;
	}
	
	final Audio483668		this$0;
	final AudioItem			val$item;
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audio483668.access$5300(this.this$0);
		Audio483668.access$5500(this.this$0);
		// Shows the same dialog as the track info listener, but only the item's title and
		// description are filled in.
		this.this$0.trackInfoTitle	= this.val$item.title;
		this.this$0.trackInfoArtist	= "";
		this.this$0.trackInfoAlbum	= "";
		this.this$0.trackInfoYear	= "";
		this.this$0.trackInfoShoutcast	= "";
		this.this$0.trackInfoDescription	= this.val$item.description;
		Audio483668.access$5100(this.this$0);
		
		this.this$0.showingTrackInfo	= true;
		this.this$0.showDialog(2);
	}
}
