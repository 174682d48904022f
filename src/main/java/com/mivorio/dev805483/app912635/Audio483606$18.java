package com.mivorio.dev805483.app912635;

final class Audio483606$18
  implements Runnable
{
	final Audio483606 this$0;
	final AudioItem val$item;
	
	Audio483606$18(final Audio483606 this$0, final AudioItem audioItem)
	{
		this.this$0 = this$0;
		val$item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// This is the no-info path: dialog 3 is removed and the info fields are cleared. Unlike
		// $17, access$5500 runs before the fields are set and before trackInfoReady becomes true.
		this$0.removeDialog(3);
		Audio483606.access$5300(this$0);
		Audio483606.access$5500(this$0);
		this$0.infoUrl = val$item.url;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audio483606.access$5100(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
