package com.mivorio.dev805483.app912635;

final class Podcast_1626919803_6125d79f9a$16 implements TrackInfoListener
{
	final Podcast_1626919803_6125d79f9a this$0;
	final AudioItem val$trackToPlay;

	Podcast_1626919803_6125d79f9a$16(Podcast_1626919803_6125d79f9a activity,AudioItem audioitem)
	{
		this$0 = activity;
		val$trackToPlay = audioitem;
	}

	/**
	 * Fills the info dialog fields, falling back to empty strings when no track info came back.
	 * Item title and URL always come from the track to play.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Podcast_1626919803_6125d79f9a.access$4700(this$0);
		this$0.infoItemTitle = val$trackToPlay.title;

		if (trackinfo != null)
		{
			this$0.infoTitle = trackinfo.title;
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
		}
		else
		{
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}

		// Comment is cleared in both cases.
		this$0.infoComment = "";
		this$0.infoUrl = val$trackToPlay.url;
		Podcast_1626919803_6125d79f9a.access$4500(this$0);
		this$0.infoDialogChanged = true;
		Podcast_1626919803_6125d79f9a.access$4900(this$0);
		this$0.showDialog(2);
	}
}
