package com.mivorio.dev805483.app912635;

final class Audio483729$18
implements Runnable
{
	
	Audio483729$18(Audio483729 audio, AudioItem item)
	{
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run()
	{
		// Same field updates as the null-track-info case, but here access$5500 runs before
		// trackInfoLoaded is set.
		this$0.removeDialog(3);
		Audio483729.access$5300(this$0);
		Audio483729.access$5500(this$0);
		this$0.trackTitle = val$a.title;
		this$0.trackAlbum = "";
		this$0.trackArtist = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$a.description;
		Audio483729.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}

	final Audio483729 this$0;
	final AudioItem val$a;
}
