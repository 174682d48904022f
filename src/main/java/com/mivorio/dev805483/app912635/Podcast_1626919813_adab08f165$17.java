package com.mivorio.dev805483.app912635;

final class Podcast_1626919813_adab08f165$17
	implements Runnable
{
	final Podcast_1626919813_adab08f165 this$0;
	
	final AudioItem val$item;
	
	Podcast_1626919813_adab08f165$17(Podcast_1626919813_adab08f165 podcast_1626919813_adab08f165, AudioItem audioitem)
	{
		this$0 = podcast_1626919813_adab08f165;
		val$item = audioitem;
	}
	
	/**
	 * Fallback display: every track field is blanked and only the item's own title and description
	 * are shown before showDialog(2).
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.dismissProgress();
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
