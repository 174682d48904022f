package com.mivorio.dev805483.app912635;

final class Podcast_1626919813_adab08f165$16
	implements TrackInfoListener
{
	
	final Podcast_1626919813_adab08f165 this$0;
	
	final AudioItem val$item;
	
	Podcast_1626919813_adab08f165$16(Podcast_1626919813_adab08f165 podcast_1626919813_adab08f165, AudioItem audioitem)
	{
		this$0 = podcast_1626919813_adab08f165;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.dismissProgress();
		this$0.trackInfoTitle = val$item.title;
		// A null trackinfo blanks artist, album and year so values from an earlier item do not
		// carry over. Title and description always come from the item.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.clearTrackInfo();
		this$0.showDialog(2);
	}

}
