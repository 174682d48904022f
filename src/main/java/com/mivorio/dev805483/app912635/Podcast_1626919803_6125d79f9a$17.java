package com.mivorio.dev805483.app912635;

final class Podcast_1626919803_6125d79f9a$17 implements Runnable
{
	final Podcast_1626919803_6125d79f9a this$0;
	final AudioItem val$trackToPlay;

	Podcast_1626919803_6125d79f9a$17(Podcast_1626919803_6125d79f9a activity,AudioItem audioitem)
	{
		this$0 = activity;
		val$trackToPlay = audioitem;
	}

	/**
	 * Same result as a null track info: info fields empty except item title and URL, then dialog 2
	 * is shown.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast_1626919803_6125d79f9a.access$4700(this$0);
		Podcast_1626919803_6125d79f9a.access$4900(this$0);
		this$0.infoItemTitle = val$trackToPlay.title;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$trackToPlay.url;
		Podcast_1626919803_6125d79f9a.access$4500(this$0);
		this$0.infoDialogChanged = true;
		this$0.showDialog(2);
	}
}
